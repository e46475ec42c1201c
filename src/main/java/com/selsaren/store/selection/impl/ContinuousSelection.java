package com.selsaren.store.selection.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IContinuousSelection;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionListener;

/**
 * Default implementation of {@link IContinuousSelection} that uses an underlying {@link
 * IContinuousCompositeSelection} to perform the work behind each method.
 *
 */
public class ContinuousSelection implements IContinuousSelection {
  /** The underlying continuous composite selection. */
  protected final IContinuousCompositeSelection underlying;

  /** The id of the selection as seen on the {@link #underlying} continuous composite selection. */
  protected final int selectionId;

  /**
   * Constructor.
   *
   * <p>It is supposed beforehand that the composite selection passed has only one selection and can
   * thus be considered as a "simple" selection.
   *
   * @param underlying The underlying composite selection.
   */
  public ContinuousSelection(IContinuousCompositeSelection underlying) {
    // Both zero and more than one selection are rejected: exactly one is required.
    if (underlying.getSelectionCount() != 1) {
      throw new IllegalArgumentException(
          "A continuous selection cannot be created over a composite selection with more than one"
              + " selection. Was "
              + underlying.getSelectionCount()
              + ".");
    }
    this.underlying = underlying;
    // With a single selection, its id in the composite is always 0.
    this.selectionId = 0;
  }

  /**
   * Constructor.
   *
   * @param underlying The underlying composite selection.
   * @param selectionId The index of the selection to listen to in the underlying composite
   *     selection.
   */
  protected ContinuousSelection(IContinuousCompositeSelection underlying, int selectionId) {
    // No check is done here; the caller must pass an id that exists in the underlying composite
    // selection.
    this.underlying = underlying;
    this.selectionId = selectionId;
  }

  @Override
  public ISelection getSelection() {
    return this.underlying.getSelection(this.selectionId);
  }

  @Override
  public IRecordFormat getRecordFormat() {
    return this.underlying.getRecordFormat(this.selectionId);
  }

  @Override
  public int getBaseStoreId() {
    return this.underlying.getBaseStoreId(this.selectionId);
  }

  @Override
  public void isReadyForListen() {
    this.underlying.isReadyForListen();
  }

  @Override
  public void addListener(ISelectionListener listener, boolean includeLatestUpdate)
      throws NullPointerException {
    this.underlying.addListener(listener, this.selectionId, includeLatestUpdate);
  }

  @Override
  public void addListener(ISelectionListener listener, ICondition condition, boolean includeLatest)
      throws NullPointerException {
    // Without a branch, the listener is attached to the master branch.
    addListener(listener, condition, IEpoch.MASTER_BRANCH_NAME, includeLatest);
  }

  @Override
  public void addListener(
      ISelectionListener listener, ICondition condition, String branch, boolean includeLatest)
      throws NullPointerException {
    // Every listener added through this view is bound to this selection id in the underlying
    // composite.
    this.underlying.addListener(listener, this.selectionId, condition, branch, includeLatest);
  }

  @Override
  public void removeListener(ISelectionListener listener) throws NullPointerException {
    // No selection id is passed, so the listener is removed from the underlying composite as a
    // whole.
    this.underlying.removeListener(listener);
  }

  @Override
  public IDictionaryProvider getDictionaries() {
    return this.underlying.getDictionaries(this.selectionId);
  }

  @Override
  public void stop() {
    // This stops the underlying composite selection itself, not only the selection with this id.
    this.underlying.stop();
  }

  @Override
  public String toString() {
    return "ContinuousSelection [underlying="
        + this.underlying
        + ", selectionId="
        + this.selectionId
        + "]";
  }
}
