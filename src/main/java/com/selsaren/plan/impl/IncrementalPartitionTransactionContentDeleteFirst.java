/*
 * Publishes an incremental update of one store partition to selection listeners, sending deleted
 * records ahead of added and updated ones. The publish task creates a reader. If any of its
 * dropped, added, deleted or updated streams is non-null, it appends the inherited drop, delete,
 * add and update publish steps, in that order, to one completer chain and runs the chain. All
 * steps share the same reader and one two-slot buffer array. The reader is closed when the task
 * completes, whether normally or exceptionally.
 */
package com.selsaren.plan.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.impl.CompleterChain;
import com.selsaren.plan.IDroppedRecordStream;
import com.selsaren.plan.IPartitionTransactionContentReader;
import com.selsaren.plan.IRecordStream;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.IPair;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Transaction content, for a specific store partition, created for incremental update workloads.
 *
 *
 * @see AIncrementalPartitionTransactionContent
 *
 */
public class IncrementalPartitionTransactionContentDeleteFirst extends AIncrementalPartitionTransactionContent {

  public IncrementalPartitionTransactionContentDeleteFirst(
      IDatastoreView previousView,
      IDatastoreView newView,
      String storeName,
      int partitionId,
      int selectionId,
      IStorePartitionView partitionForAddedRecords,
      IStorePartitionView partitionForRemovedRecords,
      int[] flatteningInstructions,
      IRecordFormat format,
      IMixedWorkloadPool partitionPool,
      IStorePartitionUpdate partitionUpdate,
      IPair<List<int[]>, IStorePartitionVersion> droppedPartition) {

    // Unlike IncrementalPartitionTransactionContent, separate partition views are passed to the
    // base class: one for reading added records and one for reading removed records.
    super(
        previousView,
        newView,
        storeName,
        partitionId,
        selectionId,
        partitionForAddedRecords,
        partitionForRemovedRecords,
        flatteningInstructions,
        format,
        partitionPool,
        partitionUpdate,
        droppedPartition);

  }

  // APPLYING TRANSACTION CONTENT TO QUERY CACHES

  @Override
  public CountedCompleter<Void> createPublishTask(
      Collection<? extends IAsyncCompositeSelectionListener> listeners,
      CountedCompleter<?> parent) {

    // Raising the parent's pending count first keeps the parent from completing before this task
    // has published every step.
    parent.addToPendingCount(1);

    return new CancellableCountedCompleter<Void>(parent) {

      private static final long serialVersionUID = 60001L;

      // Assigned at the start of computeSafely. It stays null if the task fails before the reader
      // exists, which the exceptional path checks for.
      IPartitionTransactionContentReader reader;

      @Override
      protected void computeSafely() {

        // A new reader is created for each run, and all four publish steps read from it.
        this.reader = IncrementalPartitionTransactionContentDeleteFirst.this.createReader();

        final IDroppedRecordStream droppedContentStream = this.reader.getDroppedContentStream();
        final IRecordStream addedRecordsStream = this.reader.getAddedRecordsStream();
        final IRecordStream deletedRecordsStream = this.reader.getDeletedRecordsStream();
        final IPair<IRecordStream, IRecordStream> updatedRecordsStream = this.reader.getUpdatedRecordsStreams();

        // When all four streams are null, the task publishes nothing and builds no chain.
        // Otherwise every step is appended, whether or not its own stream is null.
        if (droppedContentStream != null || addedRecordsStream != null || deletedRecordsStream != null || updatedRecordsStream != null) {

          // Prepare completer chain
          final CompleterChain chain = (CompleterChain) CompleterChain.from(this);

          // Reusable record block, to publish the selection records below
          final IWritableRecordBlock<IRecordReader>[] buffers = QfsArrays.genericArray(new IWritableRecordBlock[2]);
          // Only slot 0 receives a block from the reader. Slot 1 is left null here, and the array
          // is shared by all four steps.
          buffers[0] = this.reader.createRecordBlock();

          // 1 - partition dropped records
          IncrementalPartitionTransactionContentDeleteFirst.this.createDropPublishTask(chain, listeners, this.reader, buffers);

          // 2 - partition deleted records
          IncrementalPartitionTransactionContentDeleteFirst.this.createDeletePublishTask(chain, listeners, this.reader, buffers);

          // 3 - partition added records
          IncrementalPartitionTransactionContentDeleteFirst.this.createAddPublishTask(chain, listeners, this.reader, buffers);

          // 4 - partition updated records
          IncrementalPartitionTransactionContentDeleteFirst.this.createUpdatePublishTask(chain, listeners, this.reader, buffers);

          // Steps run in the order they were appended: dropped, then deleted, then added, then
          // updated records. This is the only difference from
          // IncrementalPartitionTransactionContent, which publishes deletions last.
          final CountedCompleter<?> chainResult = chain.buildChain();

          // (chain contains only 1 task)
          this.addToPendingCount(1);

          // The chain runs in the current thread. The pending count added above stands for its
          // single task, so this completer completes only once the whole chain has finished.
          chainResult.compute();
        }

      }

      @Override
      protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
        // Closes the reader and its streams once all steps have finished and the task completes
        // normally.
        this.reader.close();
        super.onRegularCompletion(caller);
      }

      @Override
      public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
        // The reader is null when the failure happened before or inside createReader.
        if (this.reader != null) {
          this.reader.close();
        }
        return super.onExceptionalCompletion(ex, caller);
      }

    };

  }

}
