package com.selsaren.store.selection.impl;

import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.ISelection;

import java.util.Arrays;
import java.util.List;

/**
 * Basic {@link ICompositeSelection}: a list of selections with a priority.
 */
public class CompositeSelection implements ICompositeSelection {

  /** The selections */
  protected final List<ISelection> selections;

  /** The priority of the listeners of these selections */
  protected final int priority;

  /**
   * Constructor with the default priority.
   *
   * @param selections the selections
   */
  public CompositeSelection(final ISelection... selections) {
    this(Arrays.asList(selections));
  }

  /**
   * Constructor with the default priority.
   *
   * @param selections the selections
   */
  public CompositeSelection(final List<ISelection> selections) {
    this(selections, 0);
  }

  /**
   * Constructor.
   *
   * @param selections the selections
   * @param priority the priority of the listeners of these selections
   */
  public CompositeSelection(final List<ISelection> selections, final int priority) {
    this.selections = selections;
    this.priority = priority;
  }

  @Override
  public List<ISelection> getSelections() {
    return this.selections;
  }

  @Override
  public int getPriority() {
    return this.priority;
  }

  @Override
  public String toString() {
    return "CompositeSelection [selections=" + this.selections + ", priority=" + this.priority + "]";
  }

}
