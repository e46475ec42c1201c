package com.selsaren.store.impl;

import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.ixdaro.selection.IFieldFromSelection;
import com.selsaren.condition.ICondition;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.selsaren.store.ISchemaSelectionSession;
import com.selsaren.store.selection.ISelection;

import java.util.Map;

/**
 * Implementation of an {@link IActivePivotSchemaSelectionSession}, where all methods forward to a wrapped {@link ISchemaSelectionSession}, except for
 * {@link #getCubeSelection()} which requires a {@link StreamingViewId}
 */
public class ActivePivotSchemaSelectionSession implements IActivePivotSchemaSelectionSession {

  /** Wrapped schema session */
  private final ISchemaSelectionSession schemaSession;

  /** Cube id inside the wrapped schema */
  private final StreamingViewId cubeViewId;

  /** Condition of the activePivot cube */
  private final ICondition condition;

  /**
   * Instantiates a new {@link ActivePivotSchemaSelectionSession}.
   *
   * @param schemaSession a scope, where all the needed views to instantiate a selection are, except the cube selection.
   * @param cubeViewId    the view id of the cube which was not defined at the session creation.
   * @param condition     the cube condition.
   */
  public ActivePivotSchemaSelectionSession(final ISchemaSelectionSession schemaSession, final StreamingViewId cubeViewId, final ICondition condition) {
    // The condition is held here rather than read from the wrapped session.
    this.schemaSession = schemaSession;
    this.cubeViewId = cubeViewId;
    this.condition = condition;
  }

  @Override
  public ISelectionMapping getSelectionMapping() {
    return this.schemaSession.getSelectionMapping();
  }

  @Override
  public ICondition getCondition() {
    return this.condition;
  }

  @Override
  public ISelection getCubeSelection() {
    // The selection is looked up through the wrapped session's mapping on every call, using the
    // cube view id given at construction. The wrapped session must know that id.
    return this.schemaSession.getSelectionMapping().getSelection(this.cubeViewId);
  }

  @Override
  public IStreamedView getCubeStreamedView() {
    // The stream is taken from the wrapped session for the cube view id, not cached, so each call
    // sees what the session currently holds.
    return this.schemaSession.getStream(this.cubeViewId);
  }

  @Override
  public Map<StreamingViewId, IStreamedView> getFeedingViews() {
    return this.schemaSession.getFeedingViews();
  }

  @Override
  public IInternalDatabase getInternalDatabase() {
    return this.schemaSession.getInternalDatabase();
  }

  @Override
  public IDatabase getDatabase() {
    return this.schemaSession.getDatabase();
  }

  @Override
  public IFieldFromSelection findFieldByAlias(final String fieldAlias) {
    // Resolves the alias against the cube's streamed view and selection only, not the other
    // feeding views. The entity resolver comes from the wrapped session's internal database.
    return FieldFromDatastoreSelection.fromView(
            fieldAlias,
            this.getCubeStreamedView(),
            this.getCubeSelection(),
            this.schemaSession.getInternalDatabase().getEntityResolver());
  }
}
