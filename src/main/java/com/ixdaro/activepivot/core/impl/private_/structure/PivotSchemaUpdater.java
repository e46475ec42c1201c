/*
 * Edits a private copy of a pivot schema graph holding at most one selection node plus regular and
 * distributed pivot nodes, and records the schema update actions this produces. Regular pivots are
 * edited through a WritablePivotStructure built over a cloned description. That structure is then
 * frozen, and its result is written back as a new PivotDefinition. Copper calculations go through
 * the same path, and database changes are delegated to the database schema updater. buildPlan sets
 * the frozen flag, after which every mutator throws IllegalStateException, and returns a plan over
 * the recorded actions.
 */
package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.impl.private_.structure.action.UpdateSchemaSelectionAction;
import com.ixdaro.activepivot.core.impl.private_.structure.graph.DistPivotKey;
import com.ixdaro.activepivot.core.impl.private_.structure.graph.PivotKey;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalPivotSchemaUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotSchemaStructureUpdatePlan;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritablePivotStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateMeasuresAndProceduresAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaAction;
import com.ixdaro.copper.ICopperContext;
import com.ixdaro.copper.ICopperContextFactory;
import com.ixdaro.copper.IInternalCopperContext;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IInternalDatabaseSchemaUpdater;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.fwk.services.ConflictException;
import com.selsaren.fwk.services.NotFoundException;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.IDataClusterDefinition;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.definitions.impl.SelectionDescription;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;
import com.syvirel.fwk.Registry;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Mutator of a {@link PivotSchemaStructure}. It records the actions to perform to update the pivot
 * schema until the plan is built, after which no further contribution is accepted.
 */
public class PivotSchemaUpdater extends PivotSchemaStructure implements IInternalPivotSchemaUpdater {

  /** The plan of actions to perform to update this pivot schema */
  private final List<IUpdatePivotSchemaAction> schemaUpdateActions =
      new LinkedList<>();

  /** The visitor to generate the actions to perform to update the database schema */
  private final IInternalDatabaseSchemaUpdater databaseSchemaUpdater;

  /** Provider of dictionaries for dictionarized levels/properties. */
  private final IApplicationDictionaryProvider dictionaryProvider;

  /** Whether this structure is already frozen. Frozen when the plan is built */
  private boolean frozen = false;

  /**
   * Copy constructor.
   *
   * @param from the schema to copy to use
   * @param dictionaryProvider the provider for dictionarized levels/properties
   * @param databaseSchemaUpdater the visitor to manipulate the database structure
   */
  public PivotSchemaUpdater(
      PivotSchemaStructure from,
      IApplicationDictionaryProvider dictionaryProvider,
      IInternalDatabaseSchemaUpdater databaseSchemaUpdater) {
    // The superclass copy constructor clones from's graph, so nodes added here are not added to
    // from.
    super(from);
    this.databaseSchemaUpdater = databaseSchemaUpdater;
    this.dictionaryProvider = dictionaryProvider;
  }

  /**
   * Simple constructor, used to initialize the updater from the schema description
   *
   * @param instanceDesc the description of this schema instance
   * @param dictionaryProvider the provider for dictionarized levels/properties
   * @param databaseSchemaUpdater the visitor to manipulate the database structure
   */
  public PivotSchemaUpdater(
      IActivePivotSchemaInstanceDescription instanceDesc,
      IApplicationDictionaryProvider dictionaryProvider,
      IDatabaseSchemaUpdater databaseSchemaUpdater) {
    // Starts from an empty graph carrying the schema id; the cast requires the given database
    // updater to implement the internal interface.
    this(
            new PivotSchemaStructure(instanceDesc.getId()),
        dictionaryProvider,
        (IInternalDatabaseSchemaUpdater) databaseSchemaUpdater);
    final IActivePivotSchemaDescription desc = instanceDesc.getActivePivotSchemaDescription();

    // The selection goes in before any pivot because adding a pivot with copper calculations
    // builds a copper context, which reads the selection description.
    if(null != desc.getDatabaseSelection()) {
      this.addSelection(desc.getDatabaseSelection());
    }
    // Regular pivots and distributed pivots use the two addPivot overloads, so duplicate ids in
    // either list end in a ConflictException.
    desc.getActivePivotInstanceDescriptions().forEach(this::addPivot);
    desc.getDistributedActivePivotInstanceDescriptions().forEach(this::addPivot);
  }

  /**
   * Guarantee the underlying structure cannot be modified anymore.
   *
   * @return a copy of the current definition.
   */
  protected PivotSchemaStructure freeze() {
    if(!frozen) {
      frozen = true;
    }
    // A fresh copy is returned even when already frozen, so calling this again does not throw.
    return new PivotSchemaStructure(this);
  }

  @Override
  public void addFieldToSelection(AliasedField field) {
    ensureNotFrozen();
    // This is null when no selection node exists yet, and that null becomes the base store of both
    // the checked field and any new selection.
    String baseStore = getSchemaBaseStore();
    // Check the given field is contained in the schema
    checkField(new ReachableField(baseStore, field.getFieldPath()));
    // The existing definition is never modified: either a one-field selection is created, or a
    // copy with the field appended replaces it.
    SelectionDefinition selectionDefinition = getNode(SELECTION_KEY);
    if (null == selectionDefinition) {
      selectionDefinition = new SelectionDefinition(new SelectionDescription(baseStore, Collections.singletonList(field)));
    } else {
      selectionDefinition = selectionDefinition.spawnNewDefinitionWithAdditionalField(field);
    }
    this.structure.addNode(SELECTION_KEY, selectionDefinition);
    // The queued action carries the description that now sits in the graph.
    this.addAction(new UpdateSchemaSelectionAction(selectionDefinition.getDesc()));
  }

  /**
   * The resolved field is discarded; only the lookup against the database updater's current schema
   * matters here.
   */
  private void checkField(final ReachableField field) throws NotFoundException {
    final DatabaseEntityResolver<IDataTable, IDataTableField> databaseEntityResolver =
        new DatabaseEntityResolver<>(databaseSchemaUpdater.getCurrentSchema());
      databaseEntityResolver.getField(field);
  }

  @Override
  public void addSelection(ISelectionDescription desc) {
    ensureNotFrozen();
    // A selection can be set only once; later fields must come through addFieldToSelection.
    if(structure.containsKey(SELECTION_KEY)) {
      throw new ConflictException("Selection was already defined. Please use addFieldToSelection method");
    }
    SelectionDefinition def = new SelectionDefinition(desc);
    this.structure.addNode(SELECTION_KEY, def);
    // The no-argument addAction only re-checks the frozen flag, so no action is queued for this
    // selection.
    addAction();
  }

  @Override
  public ReachableField getField(String selectionField) {
    // Works on a clone of the selection description. The field is matched by alias, and an unknown
    // alias raises NotFoundException. For alias "price", the result pairs the selection's base
    // store with that alias's field path.
    ISelectionDescription desc = getSelectionDescription();
    FieldPath fieldPath =
        desc.getSelectionFields().getValues().stream()
            .filter(f -> Objects.equals(f.getAlias(), selectionField))
            .findAny()
            .orElseThrow(() -> new NotFoundException(selectionField))
            .getFieldPath();
    return new ReachableField(desc.getBaseStore(), fieldPath);
  }

  @Override
  public void updatePivot(String pivotId, Consumer<IWritablePivotStructure> updater) {
    // Exceptions from clone and from the caller's updater are rethrown unchanged through
    // sneakyThrow rather than wrapped.
    try {
      ensureNotFrozen();
      final PivotKey pivotKey = new PivotKey(pivotId);
      final PivotDefinition def = getPivotDefinition(pivotKey);
      if (null == def) {
        throw new NotFoundException(pivotId);
      }
      // The updater edits a clone of the pivot description, so the stored definition changes only
      // when the result is written back below.
      WritablePivotStructure pivotStructure = new WritablePivotStructure(
          this,
          dictionaryProvider,
          databaseSchemaUpdater,
          pivotId,
              def.getDesc().getActivePivotDescription().clone());
      updater.accept(pivotStructure);
      // Freezing before toDescription means the updater cannot keep changing the structure after
      // its description has been stored.
      pivotStructure.freeze();
      // updatePivotDesc clones the instance description, so the previous PivotDefinition object is
      // left as it was.
      this.structure.addNode(pivotKey, def.updatePivotDesc(pivotStructure.toDescription()));
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public void addCalculations(String pivotId, Consumer<ICopperContext> calculations) {
    ensureNotFrozen();
    // The context is built from a clone of the pivot's current description before the calculations
    // run against it.
    final IInternalCopperContext context = createCopperContext(pivotId);
    calculations.accept(context);
    // Applying the context through updatePivot stores the result in the graph like any other pivot
    // update.
    updatePivot(pivotId, context::updateStructure);
    final PivotDefinition def = getPivotDefinition(new PivotKey(pivotId));
    // This mutates the stored description in place, so the calculations just applied are no longer
    // carried by the pivot's description.
    def.getDesc().getActivePivotDescription().setCopperCalculations(null);
  }

  /**
   * @param pivotId the pivot identifier to get
   * @return the copper context for this pivot.
   */
  private IInternalCopperContext createCopperContext(String pivotId) {
    try {
      final PivotDefinition def = getPivotDefinition(new PivotKey(pivotId));
      IActivePivotDescription pivotDesc =
          def.getDesc().getActivePivotDescription().clone();
      IDataClusterDefinition clusterDesc = def.getDesc().getClusterDefinition();
      // A null cluster definition is passed to the factory as null.
      if(null != clusterDesc) {// Clone the cluster definition
        clusterDesc = clusterDesc.clone();
      }
      // The factory is looked up from the Registry plugin by key, and each call builds a new
      // context.
      return Registry.getPlugin(ICopperContextFactory.class)
          .valueOf("Copper.Context")
          .create(
              getSelectionDescription(),
              new DatabaseEntityResolver<>(databaseSchemaUpdater.getCurrentSchema()),
              pivotDesc,
              clusterDesc);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public void addPivot(IActivePivotInstanceDescription desc) {
    try {
      ensureNotFrozen();
      final String pivotId = desc.getId();
      final PivotKey pivotKey = new PivotKey(pivotId);
      // Pivot ids must be unique among regular pivots; a repeat raises ConflictException before
      // anything is changed.
      if(structure.containsKey(pivotKey)) {
        throw new ConflictException(String.format("The pivot %s already exists", pivotId));
      }
      // Cloning keeps the caller's description object untouched by processing and by later
      // setters.
      desc = desc.clone();
      final WritablePivotStructure pivotStructure =
          new WritablePivotStructure(
              this, dictionaryProvider, databaseSchemaUpdater, pivotId, desc.getActivePivotDescription());
      // process runs with the writable structure still open; freeze then closes it before its
      // description is read.
      pivotStructure.process();
      // Indicate that no other modification will be done
      pivotStructure.freeze();
      desc.setActivePivotDescription(pivotStructure.toDescription());
      // The node must be stored before addCalculations, which looks the pivot up in the graph by
      // key.
      this.structure.addNode(pivotKey, new PivotDefinition(desc));
      final Consumer<ICopperContext> calculations =
          desc.getActivePivotDescription().getCopperCalculations();
      // Calculations are applied only when the processed description still carries them, after
      // which addCalculations clears them.
      if(calculations != null) {
        addCalculations(pivotId, calculations);
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public void addPivot(IDistributedActivePivotInstanceDescription desc) {
    ensureNotFrozen();
    // Distributed pivots are stored as given, with no clone and no processing, under a key type of
    // their own.
    final DistPivotKey pivotKey = new DistPivotKey(desc.getId());
    if(structure.containsKey(pivotKey)) {
      throw new ConflictException(
          String.format("The distributed pivot %s already exists", desc.getId()));
    }
    final DistributedPivotDefinition def = new DistributedPivotDefinition(desc);
    this.structure.addNode(pivotKey, def);
  }

  @Override
  public void updateDatabase(Consumer<IDatabaseSchemaUpdater> action) {
    ensureNotFrozen();
    // The caller receives the live database updater, and nothing is added to this schema's action
    // list.
    action.accept(this.databaseSchemaUpdater);
  }

  @Override
  public IActivePivotDescription getPivotDescription(String pivotId) {
    try {
      final PivotDefinition def = getPivotDefinition(new PivotKey(pivotId));
      // Callers get a clone, so changing it does not alter the stored pivot.
      return def.getDesc().getActivePivotDescription().clone();
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public ISelectionDescription getSelectionDescription() {
    try {
      // Create a clone to make the underlying description unmodifiable
      final SelectionDefinition def = getNode(SELECTION_KEY);
      return def.getDesc().clone();
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * The node is cast without a check, so the key must map to a PivotDefinition; updatePivot treats
   * a null result as a missing pivot.
   */
  protected PivotDefinition getPivotDefinition(PivotKey key) {
    return getNode(key);
  }

  /** @throws IllegalStateException if the definition is frozen */
  protected void ensureNotFrozen() {
    if(this.frozen) {
      throw new IllegalStateException("Contribution after building the plan is forbidden");
    }
  }

  /** @throws IllegalStateException if the definition is not frozen */
  protected void ensureFrozen() {
    if(!this.frozen) {
      throw new IllegalStateException("The structure should be frozen");
    }
  }

  @Override
  public void addAction(IUpdatePivotSchemaAction actionToAdd) {
    ensureNotFrozen();
    // Only one measures-and-procedures action is kept per pivot id. If two arrive for pivot "P",
    // the second is dropped. Every other action type is appended in arrival order.
    if(actionToAdd instanceof IUpdateMeasuresAndProceduresAction) {
      final IUpdateMeasuresAndProceduresAction action =
          (IUpdateMeasuresAndProceduresAction) actionToAdd;
      if (StreamUtil
          .filter(schemaUpdateActions, IUpdateMeasuresAndProceduresAction.class)
          .anyMatch(a -> a.getPivotId().equals(action.getPivotId()))) {
        // An action for this pivot was already added
        return;
      }
    }
    schemaUpdateActions.add(actionToAdd);
  }

  private void addAction() {
    ensureNotFrozen();
  }

  @Override
  public IPivotSchemaStructureUpdatePlan buildPlan() {
    // Once the flag is set, addAction throws, so the list handed to the plan receives no further
    // actions.
    freeze();
    return new PivotSchemaStructureUpdatePlan(schemaUpdateActions);
  }

  /** Rethrows the given throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so the original throwable propagates as-is. The return type
    // only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
