/*
 * Filters record events per selection before passing them to the wrapped listener, using the
 * compiled condition at the selection id's index in the list. Added, deleted and dropped blocks go
 * through AsyncContinuousCompositeSelection.filter and are forwarded only when the result is
 * non-null. Updates are split by filterUpdates into added, removed and updated parts, each sent as
 * its own callback, so one update can reach the delegate as up to three calls. Transaction and
 * disabling callbacks are inherited and pass through unfiltered.
 */
package com.selsaren.store.selection.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Listener which only forward the events of a datastore composite selection that match a given
 * condition.
 *
 */
public class FilteringCompositeSelectionListener extends DelegateCompositeSelectionListener {

  /** The condition each forwarded tuple should match */
  protected final List<ICompiledCondition> conditions;

  /**
   * Constructor.
   *
   * @param delegate The listener to forward to.
   * @param conditions The condition each forwarded tuple should match.
   */
  public FilteringCompositeSelectionListener(
      IAsyncCompositeSelectionListener delegate, final List<ICompiledCondition> conditions) {
    super(delegate);
    // The list is read by selection id, so it needs an entry at every id that may reach this
    // listener. A shorter list makes List.get throw.
    this.conditions = conditions;
  }

  @Override
  public void recordsAddedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> addedRecords,
      CountedCompleter<?> parent) {
    final ICompiledCondition cond = this.conditions.get(selectionId);
    final IRecordBlock<? extends IRecordReader> filteredAddedRecords =
        AsyncContinuousCompositeSelection.filter(addedRecords, partitionId, cond);
    // When filter returns null the delegate gets no call for this block at all.
    if (filteredAddedRecords != null) {
      this.delegate.recordsAddedAsync(selectionId, partitionId, filteredAddedRecords, parent);
    }
  }

  @Override
  public void recordsDeletedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> removedRecords,
      CountedCompleter<?> parent) {
    final ICompiledCondition cond = this.conditions.get(selectionId);
    final IRecordBlock<? extends IRecordReader> filteredDeletedRecords =
        AsyncContinuousCompositeSelection.filter(removedRecords, partitionId, cond);
    if (filteredDeletedRecords != null) {
      this.delegate.recordsDeletedAsync(selectionId, partitionId, filteredDeletedRecords, parent);
    }
  }

  @Override
  public void partitionDroppedAsync(
      int selectionId,
      int partitionId,
      List<int[]> dropConditionsFields,
      IRecordBlock<? extends IRecordReader> removedRecords,
      CountedCompleter<?> parent) {
    final ICompiledCondition cond = this.conditions.get(selectionId);
    final IRecordBlock<? extends IRecordReader> filteredDropedRecords =
        AsyncContinuousCompositeSelection.filter(removedRecords, partitionId, cond);
    // The drop is forwarded with the filtered records only. When filter returns null the whole
    // drop event, including its drop condition fields, is not passed on.
    if (filteredDropedRecords != null) {
      this.delegate.partitionDroppedAsync(
          selectionId, partitionId, dropConditionsFields, filteredDropedRecords, parent);
    }
  }

  @Override
  public void recordsUpdatedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> oldValues,
      IRecordBlock<? extends IRecordReader> newValues,
      CountedCompleter<?> parent) {
    final ICompiledCondition cond = this.conditions.get(selectionId);
    final AsyncContinuousCompositeSelection.FilteredUpdate filteredUpdate =
        AsyncContinuousCompositeSelection.filterUpdates(oldValues, newValues, partitionId, cond);
    // Parts are forwarded in a fixed order: additions, then removals, then updates. The update
    // call is guarded on the old values alone, and the paired new values are passed alongside.
    if (filteredUpdate.recordsAdded != null) {
      this.delegate.recordsAddedAsync(selectionId, partitionId, filteredUpdate.recordsAdded, parent);
    }
    if (filteredUpdate.recordsRemoved != null) {
      this.delegate.recordsDeletedAsync(
          selectionId, partitionId, filteredUpdate.recordsRemoved, parent);
    }
    if (filteredUpdate.recordsUpdatedOldValues != null) {
      this.delegate.recordsUpdatedAsync(
          selectionId,
          partitionId,
          filteredUpdate.recordsUpdatedOldValues,
          filteredUpdate.recordsUpdatedNewValues,
          parent);
    }
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    // Uses the simple class name, unlike the parent's fully qualified name, and adds the
    // conditions.
    b.append(this.getClass().getSimpleName());
    b.append(" [conditions=");
    b.append(conditions);
    b.append(", delegate=");
    b.append(delegate);
    b.append(", isShadowAware=");
    b.append(isShadowAware);
    b.append("]");
    return b.toString();
  }
}
