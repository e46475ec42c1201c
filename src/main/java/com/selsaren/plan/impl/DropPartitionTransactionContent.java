/*
 * Publishes the drop of one store partition to selection listeners. The constructor keeps the
 * dropped partition pair and builds a flattener over the previous view. The publish task then
 * creates a reader, reads the dropped records one block at a time, and calls partitionDroppedAsync
 * on every listener for each block. The parent's pending count is raised before the task exists,
 * the reader is created inside the task's compute step, and the reader is closed on both regular
 * and exceptional completion.
 */
package com.selsaren.plan.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.impl.CompleterChain;
import com.selsaren.concurrent.impl.ICompleterChain;
import com.selsaren.plan.IDroppedRecordStream;
import com.selsaren.plan.IPartitionTransactionContentReader;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.impl.RecordFlattener;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;
import com.syvirel.fwk.IPair;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 *
 * Transaction content, for a specific store partition, created for a drop transactions.
 *
 * Applying this content through a selection means publishing the "partitionDropped" event.
 *
 */
public class DropPartitionTransactionContent extends APartitionTransactionContent {

  /** Transaction content */
  protected final IPair<List<int[]>, IStorePartitionVersion> droppedPartition;

  /** Record flattener for reading dropped records */
  protected final RecordFlattener droppedRecordsFlattener;

  public DropPartitionTransactionContent(
      IDatastoreView previousView,
      String storeName,
      int partitionId,
      int selectionId,
      IRecordFormat format,
      int[] flatteningInstructions,
      IPair<List<int[]>, IStorePartitionVersion> droppedPartition) {
    // The workload pool is taken from the dropped partition version, the right side of the pair. A
    // null pair or a null right side therefore throws a NullPointerException before any field is
    // set.
    super(storeName, partitionId, selectionId, format, droppedPartition.getRight().getMixedWorkloadPool());
    this.droppedPartition = droppedPartition;

    // Prepare dropped rows flattener
    this.droppedRecordsFlattener =
        RecordFlattener.forPartition(
            previousView,
            storeName,
            partitionId,
            flatteningInstructions,
            format);

  }

  // GENERATING SELECTION CONTENT READER

  @Override
  public IPartitionTransactionContentReader createReader() {

    // Each call builds a new reader that scans the dropped partition's records again. The publish
    // task calls this once per run and is responsible for closing the reader.
    return new DropPartitionTransactionContentReader(
        this.partitionId,
        this.selectionId,
        this.format,
        this.droppedRecordsFlattener,
        this.droppedPartition);

  }

  // APPLYING TRANSACTION CONTENT TO QUERY CACHES

  @Override
  public CountedCompleter<Void> createPublishTask(
      Collection<? extends IAsyncCompositeSelectionListener> listeners,
      CountedCompleter<?> parent) {

    // Raising the parent's pending count before the task is returned means the parent cannot
    // complete while this drop task is still outstanding.
    parent.addToPendingCount(1);

    return new CancellableCountedCompleter<Void>(parent) {

      private static final long serialVersionUID = 60001L;

      // Assigned at the start of computeSafely. It stays null if the task fails before the reader
      // is created, which is why the exceptional path checks for null.
      IPartitionTransactionContentReader reader;

      @Override
      protected void computeSafely() {

        this.reader = DropPartitionTransactionContent.this.createReader();

        final IDroppedRecordStream droppedContentStream = this.reader.getDroppedContentStream();
        // The reader returns a null stream when its scan finds no dropped rows. In that case no
        // event is published and no chain is built.
        if (droppedContentStream != null) {

          final List<int[]> dropConditionFields = droppedContentStream.getDropConditionFields();

          // publish "partitionDropped" events in chain
          final CountedCompleter<?> chain = CompleterChain.from(this)
              .doWhile(new ICompleterChain.ICompleterWhileLoop() {

                // buffer reused to publish the selection events
                private IWritableRecordBlock<IRecordReader> recordsBuffer;

                // The chain calls this repeatedly. Each call refills the buffer with the next
                // block of dropped records and hands it to every listener, together with the drop
                // condition fields and the completer running the iteration. Returning true
                // requests another iteration.
                @Override
                public boolean runIteration(final CancellableCountedCompleterWithChildren<?> completer) {

                  // The buffer from the previous iteration is passed back to the helper so it can
                  // be reused rather than a new block being allocated for every block of records.
                  final IWritableRecordBlock<IRecordReader> buffer =
                      APartitionTransactionContent.reuseOrCreateRecordBuffer(reader, this.recordsBuffer);

                  // The buffer is stored on the loop object, so the next iteration receives it.
                  this.recordsBuffer = buffer;

                  // read a block of records to publish...
                  if (droppedContentStream.transfer(buffer) > 0) {

                    // ...and publish it (1 event/selection computed using the dropped records)
                    for (final IAsyncCompositeSelectionListener listener : listeners) {
                      listener.partitionDroppedAsync(
                          DropPartitionTransactionContent.this.getSelectionId(),
                          DropPartitionTransactionContent.this.getPartitionId(),
                          dropConditionFields,
                          buffer,
                          completer);
                    }

                    // events for all selections have now been published, continue with the next block
                    return true;
                  }

                  // A transfer that moves no records means the stream is exhausted, so the loop
                  // ends.
                  return false;
                }
              })
              .buildChain();

          // (chain contains only 1 task)
          this.addToPendingCount(1);

          // The chain runs in the current thread. The extra pending count added just above stands
          // for its single task, so this completer completes only after the chain has finished
          // publishing.
          chain.compute();

        }

      }

      @Override
      protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
        // The reader, and with it the dropped record stream, is closed only after the chain has
        // finished and this task completes.
        this.reader.close();
        super.onRegularCompletion(caller);
      }

      @Override
      public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
        // The reader may be null here when the failure happened before or inside createReader.
        if (this.reader != null) {
          this.reader.close();
        }
        return super.onExceptionalCompletion(ex, caller);
      }

    };

  }

}
