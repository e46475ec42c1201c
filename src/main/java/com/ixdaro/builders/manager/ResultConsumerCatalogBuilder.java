package com.ixdaro.builders.manager;

import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.impl.Immutable;
import com.ixdaro.desc.build.ICanStartBuildingCatalog;
import com.syvirel.biz.pivot.definitions.ICatalogDescription;
import com.syvirel.biz.pivot.definitions.impl.CatalogDescription;

import java.util.function.Function;

/**
 * An {@link com.ixdaro.desc.build.ICanStartBuildingCatalog.CatalogDescriptionBuilder} that
 * consumes the final result.
 *
 * @param <ParentT>
 *            The final type.
 */
public class ResultConsumerCatalogBuilder<ParentT>
		implements ICanStartBuildingCatalog.CatalogDescriptionBuilder<ParentT> {

	/* ------------------------------------------------------------ */
	/* - Attributes --------------------------------------------- */
	/* ------------------------------------------------------------ */

	/** The catalog id. */
	protected final String id;

	/** The ids of the cubes in the catalog. If empty then all cubes belong to the catalog. */
	protected final ImmutableList<String> cubesIds;

	/** The result consumer. */
	protected final Function<ICatalogDescription, ParentT> resultConsumer;

	/* ------------------------------------------------------------ */
	/* - Constructors ------------------------------------------- */
	/* ------------------------------------------------------------ */

	/**
	 * Constructs a {@link ResultConsumerCatalogBuilder} with the given data.
	 *
	 * @param resultConsumer
	 *            The result consumer.
	 * @param id
	 *            The catalog id.
	 * @param cubesIds
	 *            the ids of the cubes in the catalog. If empty then all cubes belong to the catalog.
	 */
	public ResultConsumerCatalogBuilder(final Function<ICatalogDescription, ParentT> resultConsumer,
			final String id,
			ImmutableList<String> cubesIds) {
		// Builder instances are never changed after construction; containingCubes makes a new one
		// instead of changing cubesIds.
		super();
		this.resultConsumer = resultConsumer;
		this.id = id;
		this.cubesIds = cubesIds;
	}


	/* ------------------------------------------------------------ */
	/* - Other methods ------------------------------------------ */
	/* ------------------------------------------------------------ */

	/**
	 * Consumes the result, ending the {@link ResultConsumerCatalogBuilder}.
	 *
	 * @return The parent.
	 */
	protected ParentT end() {
		// Each call hands a fresh description to the consumer, so calling end twice produces two
		// separate results.
		return this.resultConsumer.apply(this.toDescription());
	}

	/**
	 * Converts the current state to a {@link ICatalogDescription}.
	 *
	 * @return The catalog description.
	 */
	protected ICatalogDescription toDescription() {
		final CatalogDescription result = new CatalogDescription();
		result.setId(this.id);
		// An empty list here means "all cubes"; the manager builder widens it later in
		// giveAllCubesIfAsked.
		result.setActivePivotIds(this.cubesIds.toList());
		return result;
	}

	@Override
	public ParentT containingCubes(String... cubesId) {
		// Replaces any ids this builder held. An empty varargs call yields an empty list, which
		// behaves like containingAllCubes.
		return new ResultConsumerCatalogBuilder<>(this.resultConsumer, this.id, Immutable.list(cubesId)).end();
	}


	@Override
	public ParentT containingAllCubes() {
		// Keeps cubesIds as constructed. The manager builders create it empty, so the catalog
		// later receives every cube.
		return this.end();
	}

}
