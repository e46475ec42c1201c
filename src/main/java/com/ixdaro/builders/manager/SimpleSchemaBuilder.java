/*
 * Collects one schema's database selection, plain cubes and distributed cubes, with every
 * with-method returning a new SimpleSchemaBuilder built from the final fields plus one change.
 * When the caller moves on to a catalog, another schema or build, end turns the state into a
 * schema instance description and passes it to the parent's addSchema, which returns a buildable
 * manager wrapper that then receives the forwarded call. Cubes given as a build function are built
 * at once through a SimpleCubeDescriptionBuilder already named with the given name, and the result
 * is appended to the matching list.
 */
package com.ixdaro.builders.manager;

import com.ixdaro.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.collections.ImmutableList;
import com.ixdaro.desc.build.IActivePivotManagerDescriptionBuilder;
import com.ixdaro.desc.build.ICanBuildCommonCubeDescription;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.ICanStartBuildingCatalog;
import com.ixdaro.desc.build.ICubeDescriptionBuilder;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.IDistributedActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.impl.DistributedActivePivotInstanceDescription;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;

import java.util.List;
import java.util.Properties;
import java.util.function.Function;

/**
 * Implementing the three step interfaces lets one object serve every stage of the fluent chain, so
 * the narrowed return types only limit what the caller sees next.
 */
class SimpleSchemaBuilder implements IActivePivotManagerDescriptionBuilder.ActivePivotSchemaDescriptionBuilder, IActivePivotManagerDescriptionBuilder.HasSelection, IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder {

	/* ------------------------------------------------------------ */
	/* - Attributes --------------------------------------------- */
	/* ------------------------------------------------------------ */

	/** The parent builder. */
	protected final SimpleManagerDescriptionBuilder parent;
	/** The name. */
	protected final String name;
	/** The schema database selection. */
	protected final ISelectionDescription selection;
	/** The cubes. */
	protected final ImmutableList<IActivePivotInstanceDescription> cubes;
	/** The distributed cubes. */
	protected final ImmutableList<IDistributedActivePivotInstanceDescription> distributedCubes;

	/* ------------------------------------------------------------ */
	/* - Constructors ------------------------------------------- */
	/* ------------------------------------------------------------ */

	/**
	 * Constructs a {@link SimpleSchemaBuilder} with the given data.
	 *
	 * @param parent
	 *            The parent builder.
	 * @param name
	 *            The name.
	 * @param selection
	 *            The schema database selection.
	 * @param cubes
	 *            The cubes.
	 * @param distributedCubes
	 *            The distributed cubes.
	 */
	public SimpleSchemaBuilder(SimpleManagerDescriptionBuilder parent, String name, ISelectionDescription selection, ImmutableList<IActivePivotInstanceDescription> cubes,
			ImmutableList<IDistributedActivePivotInstanceDescription> distributedCubes) {
		super();
		this.parent = parent;
		this.name = name;
		// Selection may be null: the manager builder starts each schema with null, and
		// toDescription stores whatever is held here as the database selection.
		this.selection = selection;
		this.cubes = cubes;
		this.distributedCubes = distributedCubes;
	}

	/* ------------------------------------------------------------ */
	/* - Internal methods --------------------------------------- */
	/* ------------------------------------------------------------ */


	/**
	 * Ends the current {@link SimpleSchemaBuilder}, going back to the parent.
	 *
	 * @return the parent
	 */
	protected SimpleManagerDescriptionBuilder.DelegateBuildableManagerDescriptionBuilder end() {
		// The parent object itself is left as it was; addSchema builds a new manager builder
		// holding the parent's schemas plus this one, so calling end twice yields two separate
		// managers, each with this schema.
		return this.parent.addSchema(this.toDescription());
	}

	/**
	 * Converts the current state of the {@link SimpleSchemaBuilder} to a {@link IActivePivotSchemaInstanceDescription}.
	 *
	 * @return the description.
	 */
	protected IActivePivotSchemaInstanceDescription toDescription() {
		// A fresh schema description is made on every call; the name goes on the instance
		// description that wraps it, not on the schema description.
		final IActivePivotSchemaDescription schemaDesc = new ActivePivotSchemaDescription();
		schemaDesc.setActivePivotInstanceDescriptions(this.cubes.toList());
		schemaDesc.setDistributedActivePivotInstanceDescriptions(this.distributedCubes.toList());
		schemaDesc.setDatabaseSelection(this.selection);
		return new ActivePivotSchemaInstanceDescription(this.name, schemaDesc);
	}

	/* ------------------------------------------------------------ */
	/* - Override methods --------------------------------------- */
	/* ------------------------------------------------------------ */

	@Override
	public IActivePivotManagerDescriptionBuilder.HasSelection withSelection(ISelectionDescription selection) {
		// Replaces any earlier selection rather than merging with it, while cubes and distributed
		// cubes carry over.
		return new SimpleSchemaBuilder(this.parent, this.name, selection, this.cubes, this.distributedCubes);
	}

	@Override
	public IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder withCube(IActivePivotInstanceDescription cube) {
		// No duplicate check is made: adding the same cube twice keeps both entries, in call
		// order.
		return new SimpleSchemaBuilder(this.parent, this.name, this.selection, this.cubes.add(cube), this.distributedCubes);
	}

	@Override
	public IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder withCube(String name,
			Function<ICubeDescriptionBuilder.INamedCubeDescriptionBuilder, ICanBuildCubeDescription<IActivePivotInstanceDescription>> cubeFunction) {
		// For withCube("Sales", f), f receives a builder already given the name "Sales", and
		// whatever f returns is built immediately and appended, so f must return something
		// buildable.
		return new SimpleSchemaBuilder(this.parent, this.name, this.selection,
				this.cubes.add(cubeFunction.apply(new SimpleCubeDescriptionBuilder<>(Function.identity()).withName(name)).build()), this.distributedCubes);
	}

	@Override
	public IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder withCubes(List<? extends IActivePivotInstanceDescription> cubes) {
		// Appends the given cubes after those already held, keeping list order.
		return new SimpleSchemaBuilder(this.parent, this.name, this.selection, this.cubes.addAll(cubes), this.distributedCubes);
	}

	@Override
	public IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder withDistributedCube(String id,
			IQueryClusterDefinition clusterDescription, IDistributedActivePivotDescription activePivotDescription, Properties properties) {
		// Assembles the distributed cube field by field from the arguments as passed, with no
		// defaults applied.
		IDistributedActivePivotInstanceDescription distributedDesc = new DistributedActivePivotInstanceDescription();
		distributedDesc.setId(id);
		distributedDesc.setClusterDefinition(clusterDescription);
		distributedDesc.setDistributedActivePivotDescription(activePivotDescription);
		distributedDesc.setProperties(properties);
		return new SimpleSchemaBuilder(this.parent, this.name, this.selection, this.cubes, this.distributedCubes.add(distributedDesc));
	}

	@Override
	public IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder withDistributedCube(IDistributedActivePivotInstanceDescription cube) {
		return new SimpleSchemaBuilder(this.parent, this.name, this.selection, this.cubes, this.distributedCubes.add(cube));
	}

	@Override
	public IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder withDistributedCube(String name,
			Function<ICubeDescriptionBuilder.INamedCubeDescriptionBuilder, ICanBuildCommonCubeDescription<IDistributedActivePivotInstanceDescription>> cubeFunction) {
		// Same flow as the plain-cube variant, but the built result goes into the distributed
		// list.
		return new SimpleSchemaBuilder(this.parent, this.name, this.selection, this.cubes,
				this.distributedCubes.add(cubeFunction.apply(new SimpleCubeDescriptionBuilder<>(Function.identity()).withName(name)).build()));
	}

	@Override
	public ICanStartBuildingCatalog.CatalogDescriptionBuilder<IActivePivotManagerDescriptionBuilder.BuildableActivePivotManagerDescriptionBuilder> withCatalog(String id) {
		// Ending first registers this schema with the parent before the catalog builder starts, so
		// the catalog's result is handed to a manager that already holds the schema.
		return this.end().withCatalog(id);
	}

	@Override
	public ICanStartBuildingCatalog.CatalogDescriptionBuilder<IActivePivotManagerDescriptionBuilder.BuildableActivePivotManagerDescriptionBuilder> withCatalog() {
		// Same as above, then relies on the wrapper's no-argument withCatalog for the catalog id.
		return this.end().withCatalog();
	}

	@Override
	public IActivePivotManagerDescriptionBuilder.ActivePivotSchemaDescriptionBuilder withSchema(String name) {
		// For schema A followed by withSchema("B"), A is closed into the parent first, and B
		// starts from a parent that already holds A.
		return this.end().withSchema(name);
	}
	@Override
	public IActivePivotManagerDescriptionBuilder.ActivePivotSchemaDescriptionBuilder withSchema() {
		// Closes this schema, then starts the next one through the wrapper's no-argument
		// withSchema.
		return this.end().withSchema();
	}

	@Override
	public IActivePivotManagerDescription build() {
		// Building closes this schema, then the manager's toDescription applies the default
		// manager name, numbers generated schema and catalog names, and fills catalogs left
		// without cube ids with every cube id.
		return this.end().build();
	}


}
