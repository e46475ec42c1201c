/*
 * Forwards transaction, record, disabling and selection-id calls unchanged to a wrapped
 * asynchronous composite selection listener, so subclasses can override only the callbacks they
 * want to alter. The four asynchronous record callbacks pass the same selection id, partition id,
 * record blocks and parent completer straight to the delegate. Shadow-awareness is the one value
 * held locally. It is fixed at construction, either read from the delegate or given explicitly,
 * and isShadowAware returns it without consulting the delegate again.
 */
package com.selsaren.store.selection.impl;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;
import com.selsaren.store.selection.IDelegateCompositeSelectionListener;
import com.selsaren.store.selection.IShadowAwareCompositeSelectionListener;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/** Selection listener wrapping another listener. */
public class DelegateCompositeSelectionListener implements IDelegateCompositeSelectionListener {
  /** The underlying listener. */
  protected final IAsyncCompositeSelectionListener delegate;

  /** Flag telling of the shadow-awareness of this listener. */
  protected final boolean isShadowAware;

  /**
   * Constructor.
   *
   * @param delegate The underlying listener.
   */
  public DelegateCompositeSelectionListener(IAsyncCompositeSelectionListener delegate) {
    super();
    this.delegate = delegate;
    // The delegate's flag is read once here. A delegate that does not implement the shadow-aware
    // interface counts as not shadow-aware, and later changes in the delegate's answer are not
    // seen.
    this.isShadowAware =
        delegate instanceof IShadowAwareCompositeSelectionListener
            && ((IShadowAwareCompositeSelectionListener) delegate).isShadowAware();
  }

  /**
   * Constructor.
   *
   * @param delegate The underlying listener.
   * @param isShadowAware See {@link #isShadowAware flag}.
   */
  public DelegateCompositeSelectionListener(
      IAsyncCompositeSelectionListener delegate, boolean isShadowAware) {
    super();
    this.delegate = delegate;
    // The given flag overrides whatever the delegate itself reports, so the wrapper can be
    // shadow-aware while its delegate is not, or the reverse.
    this.isShadowAware = isShadowAware;
  }

  @Override
  public void transactionStarted(IEpoch epoch, ITransactionInformation transactionInformation) {
    this.delegate.transactionStarted(epoch, transactionInformation);
  }

  @Override
  public void transactionCommitted(IEpoch epoch) {
    this.delegate.transactionCommitted(epoch);
  }

  @Override
  public void transactionRolledBack() {
    this.delegate.transactionRolledBack();
  }

  @Override
  public void recordsAddedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> addedRecords,
      CountedCompleter<?> parent) {
    // The parent completer is handed over unchanged, so the delegate receives the same completion
    // parent the caller supplied.
    this.delegate.recordsAddedAsync(selectionId, partitionId, addedRecords, parent);
  }

  @Override
  public void recordsDeletedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> removedRecords,
      CountedCompleter<?> parent) {
    this.delegate.recordsDeletedAsync(selectionId, partitionId, removedRecords, parent);
  }

  @Override
  public void recordsUpdatedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> oldValues,
      IRecordBlock<? extends IRecordReader> newValues,
      CountedCompleter<?> parent) {
    this.delegate.recordsUpdatedAsync(selectionId, partitionId, oldValues, newValues, parent);
  }

  @Override
  public void partitionDroppedAsync(
      int selectionId,
      int partitionId,
      List<int[]> dropConditionsFields,
      IRecordBlock<? extends IRecordReader> removedRecords,
      CountedCompleter<?> parent) {
    this.delegate.partitionDroppedAsync(
        selectionId, partitionId, dropConditionsFields, removedRecords, parent);
  }

  @Override
  public IAsyncCompositeSelectionListener getDelegate() {
    return this.delegate;
  }

  @Override
  public boolean isShadowAware() {
    // Returns the value fixed in the constructor, not the delegate's current answer.
    return this.isShadowAware;
  }

  @Override
  public void disabled(int selectionId) {
    this.delegate.disabled(selectionId);
  }

  @Override
  public int[] getSelectionsIdsListenedToOrNull() {
    // A null from the delegate is returned as is.
    return delegate.getSelectionsIdsListenedToOrNull();
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append(getClass().getName());
    b.append(" [delegate=");
    b.append(delegate);
    b.append(", isShadowAware=");
    b.append(isShadowAware);
    b.append("]");
    return b.toString();
  }
}
