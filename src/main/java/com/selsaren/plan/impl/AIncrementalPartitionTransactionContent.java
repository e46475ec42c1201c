package com.selsaren.plan.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.column.IUnnamedColumnarTable;
import com.selsaren.concurrent.impl.CompleterChain;
import com.selsaren.plan.IDroppedRecordStream;
import com.selsaren.plan.IPartitionTransactionContentReader;
import com.selsaren.plan.IRecordStream;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.impl.RecordFlattener;
import com.selsaren.store.record.impl.FilteredRecordBlock;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;
import com.selsaren.store.transaction.impl.TransactionalStorePartitionView;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.list.array.TIntArrayList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Store Partition content resulting from an incremental transaction update on existing store partition.
 * An incremental content does not drop the existing store partition content, and instead computes the update
 * compared to the active version and publishes it.
 *
 */
public abstract class AIncrementalPartitionTransactionContent extends APartitionTransactionContent {

	/** IStorePartitionView on partition rooted at the older version. Used to stream the older partition content. */
	protected final IStorePartitionView partitionForRemovedRecords;
	/** Flattener on the added records' content. */
	protected final RecordFlattener addedRecordsFlattener;
	/** Flattener on {@link #partitionForRemovedRecords}'s content. */
	protected final RecordFlattener removedRecordsFlattener;
	/** Flattener on dropped records content */
	protected final RecordFlattener droppedRecordsFlattener;
	/** Update indexes of the partition */
	protected final IStorePartitionUpdate partitionUpdate;

	/**
	 * Pair of drop condition field lists and the dropped partition version. May be null; then no
	 * dropped-records flattener is built and the reader gets null here too.
	 */
	protected final IPair<List<int[]>, IStorePartitionVersion> droppedPartition;

	/**
	 * Constructor
	 *
	 * @param previousView    the datastore view prior to the transaction
	 * @param newView         The new datastore view (with updated versions)
	 * @param storeName       Name of this content's store.
	 * @param partitionId     The id of the partition this content is for.
	 * @param selectionId     The id of the action this content was created for.
	 * @param partitionForAddedRecords tail version for  partition on which this content will be based
	 * @param partitionForRemovedRecords The active version for this partition (before tail was applied).
	 * @param flatteningInstructions Flattening instructions to use when populating this partition from the view.
	 * @param format          {@link IRecordFormat} of this content. All records will belong to field ids associated with this format.
	 * @param partitionPool   The thread pool assigned to the partition.
	 * @param droppedPartition dropped partition content
	 */
	protected AIncrementalPartitionTransactionContent(final IDatastoreView previousView,
			final IDatastoreView newView,
			final String storeName,
			final int partitionId,
			final int selectionId,
			final IStorePartitionView partitionForAddedRecords,
			final IStorePartitionView partitionForRemovedRecords,
			final int[] flatteningInstructions,
			final IRecordFormat format,
			final IMixedWorkloadPool partitionPool,
			final IStorePartitionUpdate partitionUpdate,
			final IPair<List<int[]>, IStorePartitionVersion> droppedPartition) {
		super(storeName, partitionId, selectionId, format, partitionPool);
		this.droppedPartition = droppedPartition;
		// Dropped and removed records are flattened through previousView, because they no longer
		// exist in newView.
		this.droppedRecordsFlattener = droppedPartition != null ?
				RecordFlattener.forPartition(previousView, storeName, partitionId, flatteningInstructions, format) : null;
		this.partitionUpdate = partitionUpdate;
		this.partitionForRemovedRecords = partitionForRemovedRecords;
		// Added records are flattened through newView. A null view means there is nothing to
		// stream for that side, so its flattener stays null.
		this.addedRecordsFlattener = partitionForAddedRecords != null ? RecordFlattener.forPartition(newView, storeName, partitionId, flatteningInstructions, format) : null;
		this.removedRecordsFlattener = partitionForRemovedRecords != null ? RecordFlattener.forPartition(previousView, storeName, partitionId, flatteningInstructions, format) : null;
	}

	/**
	 * Constructor.
	 * <p>
	 * Creates a transactional store partition view by combining a new store partition version as a tail version and
	 * an already existing multi version store as head version.
	 *
	 * @param previousView    the datastore view prior to the transaction
	 * @param newView         The new datastore view (with updated versions)
	 * @param storeName Name of this content's store.
	 * @param partitionId The id of the partition this content is for.
	 * @param selectionId The id of the action this content was created for.
	 * @param partition The active version for this partition (before tail was applied).
	 * @param flatteningInstructions Flattening instructions to use when populating this partition from the view.
	 * @param format {@link IRecordFormat} of this content. All records will belong to field ids associated with this format.
	 * @param partitionPool The thread pool assigned to the partition.
	 * @param droppedPartition dropped partition content
	 */
	protected AIncrementalPartitionTransactionContent(final IDatastoreView previousView,
			final IDatastoreView newView,
			String storeName,
			final int partitionId,
			final int selectionId,
			final IMultiVersionStorePartition partition,
			final int[] flatteningInstructions,
			final IRecordFormat format,
			final IMixedWorkloadPool partitionPool,
			final IStorePartitionUpdate partitionUpdate,
			final IPair<List<int[]>, IStorePartitionVersion> droppedPartition) {
		// The partition must be non-null: its most recent version is read before delegating. That
		// version is the content before this transaction's tail, so it serves as the
		// removed-records side.
		this(previousView,
				newView,
				storeName,
				partitionId,
				selectionId,
				new TransactionalStorePartitionView(newView, partition),
				partition.getMostRecentVersion(),
				flatteningInstructions,
				format,
				partitionPool,
				partitionUpdate,
				droppedPartition);
	}

	@Override
	public IPartitionTransactionContentReader createReader() {
		// Each call builds a new reader over the same flatteners; the caller owns it and should
		// close it when publishing ends.
		return new IncrementalPartitionTransactionContentReader(addedRecordsFlattener,
				removedRecordsFlattener,
				droppedRecordsFlattener,
				this.partitionId,
				this.selectionId,
				this.format,
				this.partitionUpdate,
				this.droppedPartition);
	}


	/**
	 * Create publishing task for possible dropped record
	 *
	 * @param chain chain of task on which to add the task to.
	 * @param listeners listeners to notify of this drop event
	 * @param reader reader on the partition transaction content
	 * @param buffers buffers used by pusher/ consumer
	 */
	protected void createDropPublishTask(CompleterChain chain,
			final Collection<? extends IAsyncCompositeSelectionListener> listeners,
			final IPartitionTransactionContentReader reader,
			final IWritableRecordBlock<IRecordReader>[] buffers) {
		final IDroppedRecordStream droppedContentStream = reader.getDroppedContentStream();
		// A null stream means nothing was dropped, so no task is added to the chain.
		if (droppedContentStream != null) {
			final List<int[]> dropConditionFields = droppedContentStream.getDropConditionFields();
			// doWhile repeats this step while it returns true. Each pass fills one buffer and ends
			// the loop on the first pass that transfers nothing, so listeners never receive an
			// empty block.
			chain.doWhile((completer) -> {
				// Slot 0 is shared with the other publish steps of the chain. Writing the buffer
				// back lets the next pass clear and reuse it, unless it has become immutable, in
				// which case a new one is created.
				final IWritableRecordBlock<IRecordReader> buffer = reuseOrCreateRecordBuffer(reader, buffers[0]);
				buffers[0] = buffer;
				if (droppedContentStream.transfer(buffer) > 0) {
					for (final IAsyncCompositeSelectionListener listener : listeners) {
						listener.partitionDroppedAsync(getSelectionId(), getPartitionId(), dropConditionFields, buffer, completer);
					}
					return true;
				}
				return false;
			});
		}
	}

	/**
	 * Create publishing task for possible added records
	 *
	 * @param chain chain of task on which to add the task to.
	 * @param listeners listeners to notify of this add event
	 * @param reader reader on the partition transaction content
	 * @param buffers buffers used by pusher/ consumer
	 */
	protected void createAddPublishTask(CompleterChain chain,
			final Collection<? extends IAsyncCompositeSelectionListener> listeners,
			final IPartitionTransactionContentReader reader,
			final IWritableRecordBlock<IRecordReader>[] buffers) {
		final IRecordStream addedRecordsStream = reader.getAddedRecordsStream();
		// Same loop as the drop task: publish one filled buffer per pass, stop once the stream is
		// empty.
		if (addedRecordsStream != null) {// Tail version was present
			chain.doWhile((completer) -> {
				final IWritableRecordBlock<IRecordReader> buffer = reuseOrCreateRecordBuffer(reader, buffers[0]);
				buffers[0] = buffer;
				if (addedRecordsStream.transfer(buffer) > 0) {
					for (final IAsyncCompositeSelectionListener listener : listeners) {
						listener.recordsAddedAsync(getSelectionId(), getPartitionId(), buffer, completer);
					}
					return true;
				}
				return false;
			});
		}
	}

	/**
	 * Create publishing task for possible deleted records
	 *
	 * @param chain chain of task on which to add the task to.
	 * @param listeners listeners to notify of this deleted event
	 * @param reader reader on the partition transaction content
	 * @param buffers buffers used by pusher/ consumer
	 */
	protected void createDeletePublishTask(CompleterChain chain,
			final Collection<? extends IAsyncCompositeSelectionListener> listeners,
			final IPartitionTransactionContentReader reader,
			final IWritableRecordBlock<IRecordReader>[] buffers) {
		final IRecordStream deletedRecordsStream = reader.getDeletedRecordsStream();
		// Same loop as the add task, for deleted records.
		if (deletedRecordsStream != null) {// Tail version was present
			chain.doWhile((completer) -> {
				final IWritableRecordBlock<IRecordReader> buffer = reuseOrCreateRecordBuffer(reader, buffers[0]);
				buffers[0] = buffer;
				if (deletedRecordsStream.transfer(buffer) > 0) {
					for (final IAsyncCompositeSelectionListener listener : listeners) {
						listener.recordsDeletedAsync(getSelectionId(), getPartitionId(), buffer, completer);
					}
					return true;
				}
				return false;
			});
		}
	}

	/**
	 * Create publishing task for possible updated records
	 *
	 * @param chain chain of task on which to add the task to.
	 * @param listeners listeners to notify of this update event
	 * @param reader reader on the partition transaction content
	 * @param buffers buffers used by pusher/ consumer
	 */
	protected void createUpdatePublishTask(CompleterChain chain,
			final Collection<? extends IAsyncCompositeSelectionListener> listeners,
			final IPartitionTransactionContentReader reader,
			final IWritableRecordBlock<IRecordReader>[] buffers) {

		final IPair<IRecordStream, IRecordStream> updatedRecordsStream = reader.getUpdatedRecordsStreams();
		if (updatedRecordsStream != null) {
			final IRecordStream newUpdatedRecordsStream = updatedRecordsStream.getLeft();
			final IRecordStream oldUpdatedRecordsStream = updatedRecordsStream.getRight();
			// New and old values are read in lockstep, so each pass pairs the n-th updated record
			// with its n-th overwritten value.
			chain.doWhile((completer) -> {
				final IWritableRecordBlock<IRecordReader> newBuffer = reuseOrCreateRecordBuffer(reader, buffers[0]);
				buffers[0] = newBuffer;
				if (newUpdatedRecordsStream.transfer(newBuffer) > 0) {
					// Transfer the overwritten values matching the updated records
					final IWritableRecordBlock<IRecordReader> oldBuffer = reuseOrCreateRecordBuffer(reader, buffers[1]);
					buffers[1] = oldBuffer;
					// Its count is not checked; filterUpdateBlocks compares the two blocks
					// position by position and stops at the shorter one.
					oldUpdatedRecordsStream.transfer(oldBuffer);
					final IPair<IRecordBlock<IRecordReader>, IRecordBlock<IRecordReader>> recordsToPublish =
							filterUpdateBlocks(newBuffer, oldBuffer);
					// When every pair in this batch was unchanged, both filtered blocks are empty
					// and nothing is published. The loop still goes on, because later batches may
					// hold real changes.
					if (recordsToPublish.getRight().size() != 0 && recordsToPublish.getLeft().size() != 0) {// Keep only updates that actually changed
						for (final IAsyncCompositeSelectionListener listener : listeners) {
							// Listeners get the old values first, then the new values.
							listener.recordsUpdatedAsync(getSelectionId(), getPartitionId(), recordsToPublish.getRight(), recordsToPublish.getLeft(), completer);
						}
					}
					return true;
				}
				return false;
			});
		}
	}

	/**
	 * Excludes all update where values of after and before blocks are equals (of course IRecord.equals, cause
	 * it may not be exactly the same record instance in case there is a duplication of fields like in flattener)
	 *
	 * @param newValues New values of updates
	 * @param oldValues Old values of updates
	 * @return a pair where 1st is the new values, 2nd is the old values. Both records blocks are filtered according
	 *         to the equality predicate described above.
	 */
	protected IPair<IRecordBlock<IRecordReader>, IRecordBlock<IRecordReader>> filterUpdateBlocks(
			IRecordBlock<IRecordReader> newValues,
			IRecordBlock<IRecordReader> oldValues) {

		final Iterator<IRecordReader> oldIt = oldValues.iterator();
		final Iterator<IRecordReader> newIt = newValues.iterator();

		// Stays null while every pair differs, so a batch with no unchanged pair is returned
		// unfiltered and nothing is copied.
		TIntArrayList validIndexes = null;

		int idx = 0;
		// Only as many pairs as the shorter block holds are compared.
		while (oldIt.hasNext() && newIt.hasNext()) {
			final IRecordReader oldRec = oldIt.next();
			final IRecordReader newRec = newIt.next();

			if (oldRec == null) {
				// Null records are reported with the partition and store names taken from
				// partitionUpdate, so that field must be non-null here.
				throw new NullPointerException(MessageUtil.formMessage("Record before is null in partition {0} of store {1}", this.partitionUpdate.getPartitionId(), this.partitionUpdate.getStoreName()));
			}

			if (newRec == null) {
				throw new NullPointerException(MessageUtil.formMessage("Record after is null in partition {0} of store {1}", this.partitionUpdate.getPartitionId(), this.partitionUpdate.getStoreName()));
			}

			if (oldRec.equals(newRec)) {
				// On the first unchanged pair, every earlier index is backfilled, since all
				// earlier pairs differed. For example, with results differ, differ, equal, differ,
				// the list becomes [0, 1] at index 2 and [0, 1, 3] at the end.
				if (validIndexes == null) {
					validIndexes = new TIntArrayList();
					for (int j = 0; j < idx; j++) {
						validIndexes.add(j);
					}
				}
			} else {
				if (validIndexes != null) {
					validIndexes.add(idx);
				}
			}
			idx++;
		}

		// -----------------------------------------------------------------------------------------
		// Important note
		// -----------------------------------------------------------------------------------------
		// For performance reasons, both records are streamed in a columnar table.
		// This enables a very fast filtering of the buffer.
		// This fails if the two backing records blocks were not columnar. A slow path should be implemented
		// to produce two prefiltered blocks
		// -----------------------------------------------------------------------------------------
		assert oldValues instanceof IUnnamedColumnarTable && newValues instanceof IUnnamedColumnarTable :
				"We really expect to have columnar tables here, otherwise pivot is going to be slow. Was " + oldValues + " and " + newValues;

		final IRecordBlock<IRecordReader> filteredOldValuesRecordBuffer;
		final IRecordBlock<IRecordReader> filteredRecordsBuffer;

		// The same index list filters both blocks, which keeps new and old records aligned. If
		// every pair was equal the list is empty and both filtered blocks are empty.
		if (validIndexes != null) {
			filteredOldValuesRecordBuffer = FilteredRecordBlock.create(oldValues, validIndexes);
			filteredRecordsBuffer = FilteredRecordBlock.create(newValues, validIndexes);
		} else {
			filteredOldValuesRecordBuffer = oldValues;
			filteredRecordsBuffer = newValues;
		}

		// Left is the new values, right is the old values.
		return new Pair<>(filteredRecordsBuffer, filteredOldValuesRecordBuffer);

	}

}
