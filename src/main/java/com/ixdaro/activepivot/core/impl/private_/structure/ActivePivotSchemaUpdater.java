package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.activepivot.core.intf.internal.contribution.ISelectionMappingBuilder;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotSchemaUpdater;
import com.ixdaro.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.pivot.internal.structure.impl.PivotBaseRewriteContext;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.ixdaro.pivot.private_.source.impl.SelectionMappingContributor;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.selsaren.store.ISchemaSelectionSession;
import com.selsaren.store.impl.ActivePivotSchemaSelectionSession;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.definitions.impl.SelectionDescription;
import com.syvirel.biz.pivot.source.impl.SchemaSelectionSessionHolder;
import com.syvirel.fwk.filtering.ICondition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Implementation of {@link IActivePivotSchemaUpdater}.
 */
public class ActivePivotSchemaUpdater implements IActivePivotSchemaUpdater {

  /** A selection with no update to the schema selection. */
  public static final ISelectionDescription NO_UPDATE = new SelectionDescription();

  /**
   * The result of the underlying database transaction.
   */
  private final StructuralTransactionResult transactionResult;

  /** the selection of the previous schema version */
  private final ISelectionDescription previousSelectionDescription;
  /** The description of the new schema */
  private final IActivePivotSchemaDescription newSchemaDescription;
  /** Conditions defined on the pivots */
  private final Map<String, ICondition> pivotConditions;
  /** The structural update on each cube */
  private final Map<String, PivotStructureUpdate> structureUpdateByPivot = new HashMap<>();

  /**
   * The new {@link ISelectionDescription} to apply to the new schema. If
   * {@link ActivePivotSchemaUpdater#NO_UPDATE}, then the schema selection is not updated.
   */
  private ISelectionDescription selectionDescription = NO_UPDATE;

  @Override
  public void updatePivot(
      final String pivotId,
      final IActivePivotDescription pivotDesc) {
    // Only the first description given for a pivot id is kept. Later calls with the same id leave
    // the existing update unchanged.
    this.getOrCreatePivotUpdate(pivotId, pivotDesc);
  }

  /**
   * A new selection can affect every cube, so every pivot of the new schema is registered for
   * update. Pivots already registered keep the description they were given first.
   */
  @Override
  public void updateSelection(ISelectionDescription selectionDescription) {
    // Update the selection description
    this.selectionDescription = selectionDescription;
    // Activate all pivots
    this.newSchemaDescription.getActivePivotInstanceDescriptions()
        .forEach(pivot -> this.updatePivot(pivot.getId(), pivot.getActivePivotDescription()));
  }

  /**
   * NO_UPDATE is compared by identity, so a distinct but empty SelectionDescription still counts
   * as an update.
   */
  @Override
  public boolean requiresSelectionUpdate() {
    /*
     * The selection is updated if a new selection description has been set.
     */
    return this.selectionDescription != NO_UPDATE;
  }

  /**
   * Creates the {@link PivotStructureUpdate} if it does not exists.
   *
   * @param pivotId The identifier of the updated base
   * @param pivotDesc The new description of the base
   * @return The structure update for this base
   */
  private PivotStructureUpdate getOrCreatePivotUpdate(
      String pivotId,
      IActivePivotDescription pivotDesc) {
    return this.structureUpdateByPivot.computeIfAbsent(
        pivotId,
        k -> new PivotStructureUpdate(pivotDesc));
  }

  @Override
  public ISchemaSelectionSessionHolder createSelectionSessionHolder(
      IActivePivotFeedingPolicy feedingPolicy,
      IDatabase database) {
    final IDatabaseSchemaEntityResolver resolver = database.getEntityResolver();
    // Without a new selection, the previous schema's selection is used to build the mapping and
    // the session.
    final ISelectionDescription selectionDescription = this.getOrReuseSelectionDescription();

    // The same resolved selection is used for the mapping builder, the mapping contributor and the
    // session holder, so all three stay consistent.
    final ISelectionMappingBuilder selectionMappingBuilder = feedingPolicy.createMappingBuilder(selectionDescription, resolver);
    final ISelectionMapping newSelectionMapping =
        new SelectionMappingContributor(
            selectionDescription,
            selectionMappingBuilder,
            this.pivotConditions,
            resolver)
            .createSelectionMapping(this.newSchemaDescription, this.structureUpdateByPivot);

    return new SchemaSelectionSessionHolder(
        selectionDescription,
        feedingPolicy.createSession(database, this.newSchemaDescription, newSelectionMapping));
  }

  @Override
  public Map<String, PivotBaseRewriteContext> prepareSchemaForCubeStructureChange(
      ISchemaSelectionSession selectionSession,
      boolean listenAllBranches) {
    // One rewrite context is built per registered pivot. Pivots never passed to updatePivot get
    // none. Keys come from a map, so toMap never meets a duplicate.
    return this.structureUpdateByPivot
        .entrySet()
        .stream()
        .collect(
            Collectors.<Map.Entry<String, PivotStructureUpdate>, String, PivotBaseRewriteContext>toMap(
                Map.Entry::getKey,
                e -> {
                  final IActivePivotDescription newPivotDescription = e.getValue().getNewDescription();
                  // The pivot's fact view and condition are read from the mapping of the session
                  // passed in, so that session must already carry the new mapping.
                  final IActivePivotSchemaSelectionSession newSchemaSelection = this.createNewSchemaSelectionSession(e.getKey(), selectionSession);
                  return new PivotBaseRewriteContext(this.transactionResult, newPivotDescription, newSchemaSelection);
                }));
  }

  /**
   * Create an updated {@link ActivePivotSchemaSelectionSession} for the pivot with the given
   * identifier.
   *
   * @param pivotId The identifier of the updated pivot
   * @param selectionSession The previous selection session of the schema
   * @return The new selection of the associated pivot.
   */
  IActivePivotSchemaSelectionSession createNewSchemaSelectionSession(
      String pivotId,
      ISchemaSelectionSession selectionSession) {
    final ISelectionMapping selectionMapping = selectionSession.getSelectionMapping();

    // The per-pivot session wraps the schema-wide session and narrows it to this pivot's fact view
    // and condition.
    return new ActivePivotSchemaSelectionSession(
        selectionSession,
        selectionMapping.getFactViewId(pivotId),
        selectionMapping.getPivotCondition(pivotId));
  }

  private ISelectionDescription getOrReuseSelectionDescription() {
    // The sentinel is again compared by identity, matching requiresSelectionUpdate.
    if (this.selectionDescription == NO_UPDATE) {
      // If the selection has not been updated, reuse the previous one
      return this.previousSelectionDescription;
    } else {
      return this.selectionDescription;
    }
  }

  /**
   * Default constructor.
   *
   * @param transactionResult The result of the underlying database transaction.
   * @param previousSelectionDescription the selection desc before the update
   * @param newSchemaDescription The updated schema description
   * @param pivotConditions The pivot conditions
   */
  public ActivePivotSchemaUpdater(
      StructuralTransactionResult transactionResult,
      ISelectionDescription previousSelectionDescription,
      IActivePivotSchemaDescription newSchemaDescription,
      Map<String, ICondition> pivotConditions) {
    this.transactionResult = transactionResult;
    this.previousSelectionDescription = previousSelectionDescription;
    this.newSchemaDescription = newSchemaDescription;
    this.pivotConditions = pivotConditions;
  }

  /**
   * Stores the new structure of a pivot after an update.
   */
  @Data
  public static class PivotStructureUpdate {

    private final IActivePivotDescription newDescription;

    /** The new structure of each hierarchy */
    private final Map<IAxisDimensionDescription, List<IHierarchyDescription>> newHierarchies = new HashMap<>();

  }

}
