package com.selsaren.store.selection;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Every callback defaults to a no-op, so an implementation overrides only the events it needs.
 */
public interface IAsyncCompositeSelectionListener {

  /**
   * The transaction callbacks carry no selection id; they concern the whole composite selection.
   */
  default void transactionStarted(IEpoch epoch, ITransactionInformation info) {}

  default void transactionCommitted(IEpoch epoch) {}

  default void transactionRolledBack() {}

  /**
   * Called when a non-empty list of records is added to the specified continuous selection.
   *
   * @param selectionId Id of the {@link IContinuousSelection selection}
   * @param partitionId id of the partition
   * @param records Records added
   */
  default void recordsAddedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> spawnParent) {}

  /**
   * Called when a non-empty list of records is removed from the specified continuous selection.
   *
   * @param selectionId Id of the {@link IContinuousSelection selection}
   * @param partitionId id of the partition
   * @param records Records removed
   */
  default void recordsDeletedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> spawnParent) {}

  /**
   * Called when the {@code partitionDropped} method is called on the specified target store in
   * this composite selection.
   *
   * @param selectionId Id of the {@link IContinuousSelection selection}
   * @param partitionId id of the partition
   * @param dropConditionsFields for each used partitioning field, a table mapping the
   *     dictionarized value to its value position in the records.
   * @param records Records that have been removed.
   */
  default void partitionDroppedAsync(
      int selectionId,
      int partitionId,
      List<int[]> dropConditionsFields,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> spawnParent) {}

  /**
   * Called when a non-empty list of records is updated in the specified continuous selection.
   *
   * @param selectionId Id of the {@link IContinuousSelection selection}
   * @param partitionId id of the partition
   * @param oldValues Records updated with old values
   * @param newValues Records updated with new values
   */
  default void recordsUpdatedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> oldValues,
      IRecordBlock<? extends IRecordReader> newValues,
      CountedCompleter<?> spawnParent) {}

  /**
   * Called when the listener is disabled.
   *
   * @param selectionId Id of the {@link IContinuousSelection selection}
   */
  default void disabled(int selectionId) {}

  /**
   * @return Selections Ids listened or null to listened all selections in scope of this {@link
   *     IContinuousCompositeSelection} or contained by this {@link IContinuousSelection}
   */
  default int[] getSelectionsIdsListenedToOrNull() {
    // Returning null means every selection in scope is listened to, not none of them.
    return null;
  }

  /**
   * Template method for derived classes to implement their own cleanup when an error is thrown,
   * without having to do the wrapping and checked exception handling.
   *
   * @param cause exception has been thrown
   */
  default Exception onSelfFailure(Throwable cause) {
    // The default returns null, so no replacement exception is produced on failure.
    return null;
  }
}
