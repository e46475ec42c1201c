package com.ixdaro.builders.manager;

import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.ImmutableSet;
import com.ixdaro.collections.impl.Empty;
import com.ixdaro.collections.impl.Immutable;
import com.ixdaro.desc.build.IActivePivotManagerDescriptionBuilder;
import com.ixdaro.desc.build.ICanBuildCommonCubeDescription;
import com.ixdaro.desc.build.ICanStartBuildingCatalog;
import com.ixdaro.desc.build.ICubeDescriptionBuilder;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.ICatalogDescription;
import com.syvirel.biz.pivot.definitions.IDistributedActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.impl.CatalogDescription;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * A simple implementation of {@link IActivePivotManagerDescriptionBuilder} that supports very basic building
 * features.
 *
 */
public class SimpleManagerDescriptionBuilder implements IActivePivotManagerDescriptionBuilder {

	/* ------------------------------------------------------------ */
	/* - Attributes --------------------------------------------- */
	/* ------------------------------------------------------------ */

	/** The name. */
	protected final String name;
	/** The catalogs of the constructed manager description. */
	protected final ImmutableList<ICatalogDescription> catalogs;
	/** The schemas of the constructed manager description. */
	protected final ImmutableList<IActivePivotSchemaInstanceDescription> schemas;

	/* ------------------------------------------------------------ */
	/* - Constructors ------------------------------------------- */
	/* ------------------------------------------------------------ */

	/**
	 * Constructs a {@link SimpleManagerDescriptionBuilder} with the given data.
	 *
	 * @param name
	 *            The name.
	 * @param catalogs
	 *            The catalogs.
	 * @param schemas
	 *            The schemas.
	 */
	public SimpleManagerDescriptionBuilder(
			final String name,
			final ImmutableList<ICatalogDescription> catalogs,
			final ImmutableList<IActivePivotSchemaInstanceDescription> schemas) {
		// Every with* and add* method returns a new builder and leaves this one as it was. Reusing
		// an older builder therefore drops anything added through the newer ones.
		super();
		this.name = name;
		this.catalogs = catalogs;
		this.schemas = schemas;
	}

	/* ------------------------------------------------------------ */
	/* - Internal methods --------------------------------------- */
	/* ------------------------------------------------------------ */


	/**
	 * Replaces a catalog without cube ids by one containing all the given cubes.
	 *
	 * @param desc
	 *            The catalog.
	 * @param allCubeIds
	 *            The ids of all the cubes.
	 * @return the catalog to use.
	 */
	protected ICatalogDescription giveAllCubesIfAsked(final ICatalogDescription desc, final ImmutableSet<String> allCubeIds) {
		// An empty id list means "all cubes". If no schema declares a cube, allCubeIds is empty
		// and the catalog stays empty.
		if (desc.getActivePivotIds().isEmpty()) {
			// The set is converted to an ImmutableList and then to the plain list that
			// CatalogDescription takes.
			return new CatalogDescription(desc.getId(), allCubeIds.toList().toList());
		} else {
			return desc;
		}
	}

	/**
	 * Get the cubes contained in the provided schema instance.
	 *
	 * @param schemaInstanceDesc
	 *            The schema.
	 * @return The set of cube ids.
	 */
	public static ImmutableSet<String> getSchemaContainedCubes(final IActivePivotSchemaInstanceDescription schemaInstanceDesc) {
		final IActivePivotSchemaDescription schemaDesc = schemaInstanceDesc.getActivePivotSchemaDescription();
		// Plain and distributed cube ids go into one set, so an id used by both appears once.
		return Empty
				.<String>set()
				.addAll(Immutable.list(schemaDesc.getActivePivotInstanceDescriptions()).map(IActivePivotInstanceDescription::getId))
				.addAll(Immutable
						.list(schemaDesc.getDistributedActivePivotInstanceDescriptions())
						.map(IDistributedActivePivotInstanceDescription::getId));
	}

	/**
	 * Ensures at least one catalog is present.
	 *
	 * @return the same catalogs or a default one.
	 */
	protected ImmutableList<ICatalogDescription> ensureAtLeastOneCatalog() {
		if (this.catalogs.isNotEmpty()) {
			return this.catalogs;
		} else {
			// Returns a new list and leaves this.catalogs as it was. The placeholder has no cube
			// ids, so it later gets all cubes, and its marker id is later renamed by
			// assignCatalogsNames.
			return this.catalogs.add(new CatalogDescription("$$generated$$", Collections.emptyList()));
		}
	}

	/**
	 * Return the id suffix for the given generated name.
	 *
	 * @param i
	 *            The index of the generated name.
	 * @return the id suffix.
	 */
	public static String idSuffixFromIndex(final int i) {
		// The unsuffixed name counts as the first, so index 1 maps to 2. For example, 0 gives "",
		// 1 gives " 2" and 2 gives " 3".
		return (i == 0) ? "" : " " + String.valueOf(i + 1);
	}

	/**
	 * Assigns default names to the provided schemas.
	 *
	 * @param input
	 *            The schemas.
	 * @return the same schemas with names.
	 */
	protected ImmutableList<IActivePivotSchemaInstanceDescription> assignSchemasNames(final ImmutableList<IActivePivotSchemaInstanceDescription> input) {
		// Only entries rewritten below take an index. The first such schema becomes "Schema", the
		// next "Schema 2", whatever their positions in the list.
		final AtomicInteger generatedNamesCount = new AtomicInteger(0);
		return input.map(desc -> {
			if (desc.getId() == "$$generated$$") {
				return new ActivePivotSchemaInstanceDescription(
						"Schema" + idSuffixFromIndex(generatedNamesCount.getAndIncrement()),
						desc.getActivePivotSchemaDescription());
			} else {
				return desc;
			}
		});
	}

	/**
	 * Assigns default names to the provided catalogs.
	 *
	 * @param input
	 *            The catalogs.
	 * @return the same catalogs with names.
	 */
	protected ImmutableList<ICatalogDescription> assignCatalogsNames(final ImmutableList<ICatalogDescription> input) {
		// Counts only rewritten catalogs, giving "Catalog", "Catalog 2" and so on in list order.
		final AtomicInteger generatedNamesCount = new AtomicInteger(0);
		return input.map(desc -> {
			if (desc.getId() == "$$generated$$") {
				return new CatalogDescription("Catalog" + idSuffixFromIndex(generatedNamesCount.getAndIncrement()), desc.getActivePivotIds());
			} else {
				return desc;
			}
		});
	}

	/**
	 * Creates a {@link IActivePivotManagerDescription} from the current state of the
	 * {@link SimpleManagerDescriptionBuilder}.
	 *
	 * @return the manager description.
	 */
	protected IActivePivotManagerDescription toDescription() {
		final ActivePivotManagerDescription result = new ActivePivotManagerDescription();
		// A null name throws here.
		result.setName((this.name.equals("$$generated$$")) ? "Manager" : this.name);
		result.setSchemas(assignSchemasNames(this.schemas).toList());
		// Cube ids come from the schemas as given, because renaming a schema does not change the
		// cubes it holds.
		final ImmutableSet<String> allCubeIds = this.schemas.flatMapSet(SimpleManagerDescriptionBuilder::getSchemaContainedCubes);
		// Order matters. The default catalog must exist before empty catalogs are widened to all
		// cubes, and it must be widened before it is named.
		result.setCatalogs(assignCatalogsNames(ensureAtLeastOneCatalog().map(c -> giveAllCubesIfAsked(c, allCubeIds))).toList());
		return result;
	}

	/* ------------------------------------------------------------ */
	/* - Override methods --------------------------------------- */
	/* ------------------------------------------------------------ */

	@Override
	public IActivePivotManagerDescriptionBuilder.ActivePivotSchemaDescriptionBuilder withSchema(final String name) {
		// The selection starts null and stays null unless withSelection is called.
		return new SimpleSchemaBuilder(this, name, null, Empty.list(), Empty.list());
	}

	@Override
	public ICanStartBuildingCatalog.CatalogDescriptionBuilder<IActivePivotManagerDescriptionBuilder> withCatalog() {
		// The marker id is replaced by "Catalog", "Catalog 2", and so on when the description is
		// built.
		return this.withCatalog("$$generated$$");
	}

	@Override
	public ICanStartBuildingCatalog.CatalogDescriptionBuilder<IActivePivotManagerDescriptionBuilder> withCatalog(String id) {
		// The consumer receives the finished catalog and returns a new manager builder holding it.
		return new ResultConsumerCatalogBuilder<>(this::addCatalog, id, Empty.list());
	}

	/**
	 * Adds the given catalog to the {@link SimpleManagerDescriptionBuilder}.
	 *
	 * @param catalogDesc
	 *            The catalog description.
	 * @return the new builder.
	 */
	protected SimpleManagerDescriptionBuilder addCatalog(final ICatalogDescription catalogDesc) {
		return new SimpleManagerDescriptionBuilder(this.name, this.catalogs.add(catalogDesc), this.schemas);
	}

	@Override
	public IActivePivotManagerDescriptionBuilder withName(String name) {
		return new SimpleManagerDescriptionBuilder(name, this.catalogs, this.schemas);
	}

	@Override
	public IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder withDistributedCube(String name,
			Function<ICubeDescriptionBuilder.INamedCubeDescriptionBuilder, ICanBuildCommonCubeDescription<IDistributedActivePivotInstanceDescription>> buildFunction) {
		// Each distributed cube added from the manager gets its own schema, named after the cube.
		return new SimpleSchemaBuilder(this, distributedSchemaName(name), null, Empty.list(), Empty.list())
				.withDistributedCube(name, buildFunction);
	}

	@Override
	public IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder withDistributedCube(IDistributedActivePivotInstanceDescription description) {
		final String cubeId = description.getId();
		return new SimpleSchemaBuilder(this, distributedSchemaName(cubeId), null, Empty.list(), Empty.list())
				.withDistributedCube(description);
	}

	@Override
	public IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder withDistributedCube(String name,
			IQueryClusterDefinition clusterDefinition, IDistributedActivePivotDescription description,
			Properties properties) {
		return new SimpleSchemaBuilder(this, distributedSchemaName(name), null, Empty.list(), Empty.list())
				.withDistributedCube(name, clusterDefinition, description, properties);
	}

	/**
	 * Gives the name of the schema generated to hold the given distributed cube.
	 *
	 * @param distributedCubeId
	 *            The distributed cube id.
	 * @return the schema name.
	 */
	protected static String distributedSchemaName(String distributedCubeId) {
		// For example, cube id "c" gives "DistributedSchema[c]". Two cubes with the same id give
		// two schemas with the same name.
		return "DistributedSchema[" + distributedCubeId + "]";
	}

	/**
	 * Adds the given schema to the {@link SimpleManagerDescriptionBuilder}.
	 *
	 * @param build
	 *            The schema description.
	 * @return the new builder.
	 */
	protected DelegateBuildableManagerDescriptionBuilder addSchema(final IActivePivotSchemaInstanceDescription build) {
		// The result is wrapped so that build() becomes reachable only once at least one schema
		// has been added.
		return new DelegateBuildableManagerDescriptionBuilder(new SimpleManagerDescriptionBuilder(this.name, this.catalogs,
				this.schemas.add(build)));
	}

	/**
	 * An implementation of {@link IActivePivotManagerDescriptionBuilder.BuildableActivePivotManagerDescriptionBuilder}
	 * that delegates all its calls to a simple builder.
	 *
	 */
	protected static class DelegateBuildableManagerDescriptionBuilder
			implements IActivePivotManagerDescriptionBuilder.BuildableActivePivotManagerDescriptionBuilder {

		/* ------------------------------------------------------------ */
		/* - Attributes --------------------------------------------- */
		/* ------------------------------------------------------------ */

		/** The delegate. */
		protected final SimpleManagerDescriptionBuilder delegate;

		/* ------------------------------------------------------------ */
		/* - Constructors ------------------------------------------- */
		/* ------------------------------------------------------------ */

		/**
		 * Constructs a {@link DelegateBuildableManagerDescriptionBuilder} with the given delegate.
		 *
		 * @param delegate
		 *            The delegate.
		 */
		public DelegateBuildableManagerDescriptionBuilder(SimpleManagerDescriptionBuilder delegate) {
			super();
			this.delegate = delegate;
		}


		/* ------------------------------------------------------------ */
		/* - Override methods --------------------------------------- */
		/* ------------------------------------------------------------ */

		@Override
		public IActivePivotManagerDescriptionBuilder.ActivePivotSchemaDescriptionBuilder withSchema(String name) {
			return this.delegate.withSchema(name);
		}

		@Override
		public IActivePivotManagerDescription build() {
			return this.delegate.toDescription();
		}

		@Override
		public ICanStartBuildingCatalog.CatalogDescriptionBuilder<IActivePivotManagerDescriptionBuilder.BuildableActivePivotManagerDescriptionBuilder> withCatalog(String id) {
			// The consumer wraps the new manager again, so the chain stays buildable after the
			// catalog is finished.
			return new ResultConsumerCatalogBuilder<>(catalogDesc -> new DelegateBuildableManagerDescriptionBuilder(this.delegate.addCatalog(catalogDesc)), id,
					Empty.list());
		}

	}

}
