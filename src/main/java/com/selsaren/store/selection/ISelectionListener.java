package com.selsaren.store.selection;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;

import java.util.List;

/**
 * Single-selection counterpart of IAsyncCompositeSelectionListener. There is no selection id and
 * no spawnParent, and every callback defaults to a no-op.
 */
public interface ISelectionListener {
  /**
   * The transaction callbacks bracket the record callbacks of one transaction at the given epoch.
   */
  default void transactionStarted(IEpoch epoch, ITransactionInformation info) {}

  default void transactionCommitted(IEpoch epoch) {}

  default void transactionRolledBack() {}

  /**
   * Called when a non-empty list of records is added to the specified continuous selection.
   *
   * @param partitionId id of the partition
   * @param records Records added
   */
  default void recordsAdded(final int partitionId, IRecordBlock<? extends IRecordReader> records) {}

  /**
   * Called when a non-empty list of records is removed from the specified continuous selection.
   *
   * @param partitionId id of the partition
   * @param records Records removed
   */
  default void recordsDeleted(
      final int partitionId, IRecordBlock<? extends IRecordReader> records) {}

  /**
   * Called when a partition is dropped on the target store of this selection.
   *
   * @param partitionId id of the partition
   * @param dropConditionsFields for each used partitioning field, a table mapping the dictionarized
   *      value to its value position in the records.
   * @param records Records that have been removed.
   */
  default void partitionDropped(
      final int partitionId,
      List<int[]> dropConditionsFields,
      IRecordBlock<? extends IRecordReader> records) {}

  /**
   * Called when a non-empty list of records is updated in the specified continuous selection.
   *
   * @param partitionId id of the partition
   * @param oldValues Records updated with old values
   * @param newValues Records updated with new values
   */
  default void recordsUpdated(
      final int partitionId,
      IRecordBlock<? extends IRecordReader> oldValues,
      IRecordBlock<? extends IRecordReader> newValues) {}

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
