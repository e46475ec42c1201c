package com.selsaren.plan.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.plan.IPartitionTransactionContent;
import com.selsaren.plan.IPartitionTransactionContentReader;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;
import com.syvirel.fwk.util.MessageUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.logging.Logger;

/**
 * Abstract implementation of a transaction content on a partition
 *
 */
public abstract class APartitionTransactionContent implements IPartitionTransactionContent {

	/** Class' logger */
	protected static final Logger logger = MessagesDatastore.getLogger(APartitionTransactionContent.class);

	/** The name of the base store the content is taken on. */
	protected final String storeName;

	/** The partition id */
	protected final int partitionId;
	/** The action ID of the content */
	protected final int selectionId;
	/** The record format of the partition content */
	protected final IRecordFormat format;

	/** The partition's thread pool to publish this content. */
	protected final IMixedWorkloadPool partitionPool;

	/**
	 *
	 * @param storeName Name of the base store the content is taken on
	 * @param partitionId ID of the partition
	 * @param selectionId ID of the action that the content was targeted to
	 * @param format record format of the partition content
	 * @param partitionPool thread pool of the partition
	 */
	protected APartitionTransactionContent(final String storeName,
			final int partitionId,
			final int selectionId,
			final IRecordFormat format,
			final IMixedWorkloadPool partitionPool) {
		this.storeName = storeName;
		this.partitionId = partitionId;
		this.selectionId = selectionId;
		this.format = format;
		this.partitionPool = partitionPool;
	}

	@Override
	public Collection<Integer> getAvailablePartitionIds() {
		// A partition content is also a single-partition transaction content, so its own ID is the
		// only one available.
		return Collections.singleton(this.partitionId);
	}

	@Override
	public IPartitionTransactionContent getPartitionContent(final int partitionID) {
		// Any other ID yields null, which is how ITransactionContent reports a partition without
		// content.
		if (partitionID != this.partitionId) {
			return null;
		}
		return this;
	}

	@Override
	public IMixedWorkloadPool getPartitionPool() {
		return this.partitionPool;
	}


	@Override
	public int getPartitionId() {
		return this.partitionId;
	}

	@Override
	public int getSelectionId() {
		return this.selectionId;
	}

	/**
	 * Creates a task that when executed will publish to the given listeners
	 *
	 * @param listeners listeners to which to publish
	 * @param parent parent triggering the tasks
	 * @return the publishing task
	 */
	public abstract CountedCompleter<Void> createPublishTask(final Collection<? extends IAsyncCompositeSelectionListener> listeners,
			final CountedCompleter<?> parent);

	@Override
	public void publishToListeners(final Collection<? extends IAsyncCompositeSelectionListener> listeners,
			final CountedCompleter<?> parent) {
		final CountedCompleter<Void> publishTask = createPublishTask(listeners, parent);
		final ForkJoinPool targetPool = getPartitionPool().getTransactionPool();
		final ForkJoinPool currentPool = ForkJoinTask.getPool();
		// When already running in the partition's transaction pool, the task is computed inline on
		// this thread.
		if(currentPool == targetPool) {
			publishTask.compute();
		} else {
			// non blocking. if used inside a different pool, this may deadlock.
			logger.warning(MessageUtil.formMessage("[PartitionContent {0}]: publishing to listeners {1} with a wrong thread pool. This may result in a deadlock", this, listeners));
			// submit the task to the partition's pool
			targetPool.submit(publishTask);
		}
	}

	/**
	 * <p>
	 * Reuse the given current buffer if possible or create a new empty one if not
	 * </p>
	 */
	protected static IWritableRecordBlock<IRecordReader> reuseOrCreateRecordBuffer(final IPartitionTransactionContentReader reader, IWritableRecordBlock<IRecordReader> recordsBuffer) {
		// An immutable buffer cannot be cleared and refilled, so a new one with the reader's
		// default capacity replaces it.
		if (recordsBuffer == null || recordsBuffer.isImmutable()) {
			// Initialize records buffers if not done yet or if no longer usable that buffer.
			recordsBuffer = reader.createRecordBlock();
		} else {
			recordsBuffer.clear(); // Re-use previous buffer
		}
		return recordsBuffer;
	}

}
