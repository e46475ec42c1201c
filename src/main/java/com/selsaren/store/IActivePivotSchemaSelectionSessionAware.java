package com.selsaren.store;

/**
 * An object which accepts a {@link IActivePivotSchemaSelectionSession}.
 *
 */
public interface IActivePivotSchemaSelectionSessionAware {

  /**
   * Sets a {@link IActivePivotSchemaSelectionSession}.
   *
   * @param selectionSession the selection session to set
   */
  void setSelectionSession(IActivePivotSchemaSelectionSession selectionSession);
}
