/*
 * Builds a fluent, nested chain of updaters for changing an ActivePivot manager structure and its
 * database schema in one transaction. The manager updater hands out a PivotSchemaUpdater, which
 * leads to selection or cube changers, then to single-cube updaters and finally to dimension or
 * measure updaters. Each nested updater keeps its parent, returned by done() to climb back up, and
 * shares one IInternalPivotSchemaUpdater, so the chain must be entered through updateSchema before
 * any cube-level call. Each change is applied to the shared structure as soon as its method is
 * called, not collected for later.
 */
package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.IActivePivotManagerUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanChangeCubes;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanCommitChanges;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanUpdateCatalog;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanUpdateCube;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanUpdateDimension;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanUpdateManager;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanUpdateMeasure;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanUpdatePivotSchema;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.ICanUpdateSelection;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces.IHasParent;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalPivotSchemaUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritableActivePivotManagerStructure;
import com.ixdaro.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.copper.ICopperContext;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.desc.build.ICubeDescriptionBuilder;
import com.selsaren.fwk.services.NotFoundException;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.IAggregatesCacheDescription;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.ICatalogDescription;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import com.syvirel.biz.pivot.definitions.impl.DescriptionUtil;

import java.util.function.Consumer;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Root of the chain: returns itself from most methods so manager-level, schema and catalog changes
 * can be chained before committing.
 */
public class ActivePivotManagerUpdater implements IActivePivotManagerUpdater {

  /** The updated manager structure */
  protected final IWritableActivePivotManagerStructure managerStructure;
  /** The transaction on the underlying database */
  protected final IStructuralSchemaTransaction<?> databaseTransaction;

  /**
   * Default constructor.
   *
   * @param managerStructure The updated manager structure
   * @param databaseTransaction The transaction on the underlying database
   */
  public ActivePivotManagerUpdater(
      IWritableActivePivotManagerStructure managerStructure,
      IStructuralSchemaTransaction<?> databaseTransaction) {
    // Both collaborators are shared with every nested updater created here, so all changes land in
    // the same structure and transaction.
    this.managerStructure = managerStructure;
    this.databaseTransaction = databaseTransaction;
  }

  @Override
  public ICanUpdateManager updateDatabase(Consumer<? super IDatabaseSchemaUpdater> updater) {
    // Database changes are not applied directly; the consumer is handed to the structural
    // transaction, which runs it against its schema updater.
    this.databaseTransaction.updateSchema(updater);
    return this;
  }

  @Override
  public ICanUpdatePivotSchema updateSchema(String schemaId) {
    // Fails with NotFoundException before any nested updater exists, so an unknown schema id never
    // yields a partial chain.
    final IInternalPivotSchemaUpdater schemaStructure = getSchemaStructure(schemaId);
    // Passes this manager updater as the parent, so done() on the schema updater returns to the
    // root and allows commit or further manager changes.
    return new PivotSchemaUpdater(this, schemaStructure);
  }

  @Override
  public ICanCommitChanges withNewSchema(
      IActivePivotSchemaInstanceDescription desc
  ) {
    // The schema is added to the writable structure at once; later updateSchema calls with its id
    // can reach it.
    this.managerStructure.addSchema(desc);
    return this;
  }

  @Override
  public ICanCommitChanges withNewCatalog(
      ICatalogDescription catalog
  ) {
    // Like withNewSchema, the catalog is added immediately and the root is returned for further
    // chaining.
    this.managerStructure.addCatalog(catalog);
    return this;
  }

  @Override
  public ICanUpdateCatalog updateCatalog(String catalogId) {
    throw new UnsupportedOperationException("TODO");
  }

  /**
   * Base class for updater which have a parent
   *
   * @param <R> The type of the parent updater
   */
  @RequiredArgsConstructor(access = AccessLevel.PROTECTED)
  protected abstract static class AUpdater<R> implements IHasParent<R> {

    /**
     * Returned unchanged by done(); its type R fixes which updater level the caller climbs back
     * to.
     */
    protected final R parent;
    /**
     * The same schema structure instance is passed down from the root, so edits made at any depth
     * target one schema.
     */
    protected final IInternalPivotSchemaUpdater schemaStructure;

    /**
     * Gives no side effect, only navigation back up the chain.
     */
    @Override
    public R done() {
      return this.parent;
    }

  }

  /**
   * Implementation of {@link ICanUpdatePivotSchema}.
   */
  protected static class PivotSchemaUpdater
      extends AUpdater<ICanCommitChanges>
      implements
      ICanUpdatePivotSchema {

    /**
     * The parent is typed as ICanCommitChanges, so done() from here can only lead to committing or
     * other manager-level steps.
     */
    public PivotSchemaUpdater(ICanCommitChanges parent, IInternalPivotSchemaUpdater schemaStructure) {
      super(parent, schemaStructure);
    }

    @Override
    public ICanUpdateSelection<PivotSchemaUpdater> updateSelection() {
      // Selection edits go to the shared schema structure, not to any single cube, so they affect
      // the schema as a whole.
      return new SelectionUpdater(this, this.schemaStructure);
    }

    @Override
    public ICanChangeCubes<PivotSchemaUpdater> updateCubes() {
      // Opens cube-level editing; done() on the returned changer comes back to this schema
      // updater.
      return new CubeChanger(this, this.schemaStructure);
    }

  }

  /**
   * Implementation of {@link ICanUpdateSelection}.
   */
  protected static class SelectionUpdater
      extends AUpdater<PivotSchemaUpdater>
      implements
      ICanUpdateSelection<PivotSchemaUpdater> {

    /**
     * Only forwards the parent and shared structure; the selection state itself lives in the
     * schema structure.
     */
    public SelectionUpdater(PivotSchemaUpdater parent, IInternalPivotSchemaUpdater schemaStructure) {
      super(parent, schemaStructure);
    }

    @Override
    public ICanUpdateSelection<PivotSchemaUpdater> addField(@NonNull AliasedField field) {
      // Field is annotated @NonNull, so Lombok rejects null before the schema structure sees it;
      // repeated calls add one field each.
      this.schemaStructure.addFieldToSelection(field);
      return this;
    }

  }

  /**
   * Implementation of {@link ICanChangeCubes}.
   */
  protected static class CubeChanger
      extends AUpdater<PivotSchemaUpdater>
      implements
      ICanChangeCubes<PivotSchemaUpdater> {

    /**
     * Holds no pivot id itself; each updateCube call binds one.
     */
    public CubeChanger(PivotSchemaUpdater parent, IInternalPivotSchemaUpdater schemaStructure) {
      super(parent, schemaStructure);
    }

    @Override
    public ICanUpdateCube<CubeChanger> updateCube(String pivotId) {
      // A new CubeUpdater is created per call, so updating two cubes means calling updateCube
      // twice, each with its own pivot id.
      return new CubeUpdater(this, this.schemaStructure, pivotId);
    }

    @Override
    public ICanChangeCubes<PivotSchemaUpdater> withNewCube(IActivePivotInstanceDescription desc) {
      throw new UnsupportedOperationException("TODO");
    }

    @Override
    public ICanChangeCubes<PivotSchemaUpdater> withNewCube(
        Function<ICubeDescriptionBuilder, IActivePivotInstanceDescription> building) {
      // The builder is created with Function.identity(), so whatever description the caller's
      // function returns is passed unchanged to the description-taking overload.
      return withNewCube(
          building.apply(
              new SimpleCubeDescriptionBuilder<>(Function.identity())));
    }

  }

  /**
   * Implementation of {@link ICanUpdateCube}.
   */
  protected static class CubeUpdater
      extends AUpdater<CubeChanger>
      implements
      ICanUpdateCube<CubeChanger> {

    /**
     * Exposed through a Lombok getter so child dimension and measure updaters can target the same
     * cube without storing the id again.
     */
    @Getter protected final String pivotId;

    /**
     * The pivot id is not checked here; an unknown id only surfaces when updatePivot runs with it.
     */
    public CubeUpdater(CubeChanger changer, IInternalPivotSchemaUpdater schemaStructure, String pivotId) {
      super(changer, schemaStructure);
      this.pivotId = pivotId;
    }

    @Override
    public ICanUpdateCube<CubeChanger> withNewDimension(IAxisDimensionDescription desc) {
      // The dimension is added through a callback on the pivot's structure, so the schema
      // structure decides how the change for this pivot is recorded.
      this.schemaStructure.updatePivot(this.pivotId, structure -> structure.addDimension(desc));
      return this;
    }

    @Override
    public ICanUpdateDimension<CubeUpdater> updateDimension(String dimensionName) {
      // The dimension name is only stored; nothing checks here that it exists in the cube.
      return new DimensionUpdater(this, this.schemaStructure, dimensionName);
    }

    @Override
    public ICanUpdateCube<CubeChanger> withNewMeasure(IMeasureMemberDescription desc) {
      // Same pattern as withNewDimension: the measure is added inside updatePivot for this cube
      // only.
      this.schemaStructure.updatePivot(this.pivotId, structure -> structure.addMeasure(desc));
      return this;
    }

    @Override
    public ICanUpdateMeasure<CubeUpdater> updateMeasureMetadata(String measureName) {
      // Returns a measure updater whose metadata setters each make a separate updatePivot call for
      // this cube.
      return new MeasureUpdater(this, this.schemaStructure, measureName);
    }

    @Override
    public ICanUpdateCube<CubeChanger> withCalculations(Consumer<ICopperContext> calculations) {
      // Calculations are handed to the schema structure keyed by pivot id rather than applied
      // inside an updatePivot callback.
      this.schemaStructure.addCalculations(this.pivotId, calculations);
      return this;
    }

    @Override
    public ICanUpdateCube<CubeChanger> withNewAggregationProcedure(IAnalysisAggregationProcedureDescription desc) {
      throw new UnsupportedOperationException("TODO");
    }

    @Override
    public ICanUpdateCube<CubeChanger> updateAggregatesCache(IAggregatesCacheDescription newDescription) {
      throw new UnsupportedOperationException("TODO");
    }

  }

  /**
   * Implementation of {@link ICanUpdateDimension}.
   */
  protected static class DimensionUpdater
      extends AUpdater<CubeUpdater>
      implements
      ICanUpdateDimension<CubeUpdater> {

    /**
     * Target dimension for every hierarchy added through this updater.
     */
    protected final String dimensionName;

    public DimensionUpdater(CubeUpdater changer, IInternalPivotSchemaUpdater schemaStructure, String dimensionName) {
      super(changer, schemaStructure);
      this.dimensionName = dimensionName;
    }

    @Override
    public ICanUpdateDimension<CubeUpdater> withNewHierarchy(IAxisHierarchyDescription desc) {
      // The pivot id is read from the parent cube updater at each call, so this updater always
      // edits the cube it was opened from.
      this.schemaStructure.updatePivot(
          this.parent.getPivotId(),
          structure -> structure.addHierarchy(this.dimensionName, desc));
      // Returning this lets several hierarchies be added to the same dimension in a row.
      return this;
    }

  }

  /**
   * Implementation of {@link ICanUpdateMeasure}.
   */
  protected static class MeasureUpdater
      extends AUpdater<CubeUpdater>
      implements
      ICanUpdateMeasure<CubeUpdater> {

    /**
     * Name used to find the measure description inside updateMeasureMetadata for every setter
     * call.
     */
    protected final String measureName;

    public MeasureUpdater(CubeUpdater changer, IInternalPivotSchemaUpdater schemaStructure, String measureName) {
      super(changer, schemaStructure);
      this.measureName = measureName;
    }

    @Override
    public ICanUpdateMeasure<CubeUpdater> withVisibility(Boolean newVisibility) {
      // Each metadata setter wraps one change in two callbacks: one per pivot structure, one per
      // measure description; this one sets visibility, possibly null since the argument is a
      // Boolean.
      this.schemaStructure.updatePivot(
          this.parent.getPivotId(),
          structure -> structure.updateMeasureMetadata(
              this.measureName,
              measureDesc -> measureDesc.setVisible(newVisibility)));
      return this;
    }

    @Override
    public ICanUpdateMeasure<CubeUpdater> withFolder(String newFolder) {
      this.schemaStructure.updatePivot(
          this.parent.getPivotId(),
          structure -> structure.updateMeasureMetadata(
              this.measureName,
              measureDesc -> measureDesc.setFolder(newFolder)));
      return this;
    }

    @Override
    public ICanUpdateMeasure<CubeUpdater> withGroup(String newGroup) {
      this.schemaStructure.updatePivot(
          this.parent.getPivotId(),
          structure -> structure.updateMeasureMetadata(
              this.measureName,
              measureDesc -> measureDesc.setGroup(newGroup)));
      return this;
    }

    @Override
    public ICanUpdateMeasure<CubeUpdater> withFormatter(String newFormatter) {
      this.schemaStructure.updatePivot(
          this.parent.getPivotId(),
          structure -> structure.updateMeasureMetadata(
              this.measureName,
              measureDesc -> measureDesc.setFormatter(newFormatter)));
      return this;
    }

    @Override
    public ICanUpdateMeasure<CubeUpdater> withDescription(String description) {
      this.schemaStructure.updatePivot(
          this.parent.getPivotId(),
          structure -> structure.updateMeasureMetadata(
              this.measureName,
              measureDesc -> DescriptionUtil.setDescription(measureDesc, description)));
      return this;
    }

    @Override
    public ICanUpdateMeasure<CubeUpdater> withAlias(String alias) {
      this.schemaStructure.updatePivot(
          this.parent.getPivotId(),
          structure -> structure.updateMeasureMetadata(
              this.measureName,
              measureDesc -> {
                // Aliases exist only on native measures, so the description is type-checked when
                // the callback runs.
                if (measureDesc instanceof INativeMeasureDescription) {
                  ((INativeMeasureDescription) measureDesc).setAlias(alias);
                } else {
                  // Any other measure kind fails with IllegalStateException naming the measure,
                  // raised from within updateMeasureMetadata.
                  throw new IllegalStateException(
                      "Only native measure support aliases. Got:" + measureDesc.getName());
                }
              }));
      return this;
    }
  }


  /**
   * Gets the schema structure in the managerStructure.
   *
   * @param schemaId the schema to reach
   * @return the schema structure
   * @throws NotFoundException when schemaId is not found
   */
  protected IInternalPivotSchemaUpdater getSchemaStructure(String schemaId) throws NotFoundException {
    // The cast assumes the stored schema implements IInternalPivotSchemaUpdater; any other
    // implementation fails with ClassCastException, while a missing id casts null and reaches the
    // check below.
    final IInternalPivotSchemaUpdater schemaStructure = (IInternalPivotSchemaUpdater)this.managerStructure.getSchema(schemaId);
    if (null == schemaStructure) {
      // The message lists getSchemaIds() so a wrong id can be compared with the known ones, for
      // example "Unknown schema: s1 (Available ...)".
      throw new NotFoundException(
          String.format(
              "Unknown schema: %s (Available %s)",
              schemaId,
              this.managerStructure.getSchemaIds()));
    }
    return schemaStructure;
  }

}
