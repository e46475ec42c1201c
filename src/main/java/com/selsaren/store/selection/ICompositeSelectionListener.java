/*
 * Turns the asynchronous listener contract into a synchronous one. Each async default drops its
 * spawnParent argument and calls the matching synchronous method, and the synchronous defaults do
 * nothing. Implementers override only the synchronous methods they need. Overriding an async
 * method instead stops its synchronous counterpart from being called.
 */
package com.selsaren.store.selection;

import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;

public interface ICompositeSelectionListener extends IAsyncCompositeSelectionListener {
  default void recordsAdded(
      int selectionId, int partitionId, IRecordBlock<? extends IRecordReader> records) {
  }

  /**
   * Nothing is forked under spawnParent, so the work in recordsAdded finishes on the calling
   * thread before this method returns.
   */
  @Override
  default void recordsAddedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> spawnParent) {
    recordsAdded(selectionId, partitionId, records);
  }

  default void recordsUpdated(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> oldValues,
      IRecordBlock<? extends IRecordReader> newValues) {
  }

  @Override
  default void recordsUpdatedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> oldValues,
      IRecordBlock<? extends IRecordReader> newValues,
      CountedCompleter<?> spawnParent) {
    // Old and new blocks are passed on unchanged, in the same order.
    recordsUpdated(selectionId, partitionId, oldValues, newValues);
  }

  default void recordsDeleted(
      int selectionId, int partitionId, IRecordBlock<? extends IRecordReader> records) {
  }

  @Override
  default void recordsDeletedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> spawnParent) {
    recordsDeleted(selectionId, partitionId, records);
  }

  default void partitionDropped(
      int selectionId,
      int partitionId,
      List<int[]> dropConditionsFields,
      IRecordBlock<? extends IRecordReader> records) {
  }

  /**
   * Forwards the drop conditions list and the removed records as received, with no spawnParent.
   */
  @Override
  default void partitionDroppedAsync(
      int selectionId,
      int partitionId,
      List<int[]> dropConditionsFields,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> spawnParent) {
    partitionDropped(selectionId, partitionId, dropConditionsFields, records);
  }
}
