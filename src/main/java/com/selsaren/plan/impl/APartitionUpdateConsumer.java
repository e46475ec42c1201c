package com.selsaren.plan.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.impl.QfsThreadPool;
import com.selsaren.util.impl.AAsyncConsumer;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;

/**
 * Consumer that will consume the updates that have been performed on a partition.
 *
 * @param <T> Type of the element to push to this consumer.
 *
 */
public abstract class APartitionUpdateConsumer<T> extends AAsyncConsumer<T> {

	/** Expected number of elements in the given iterator. */
	protected static final int BLOCK_SIZE = 1024;

	/**
	 * Partition update that receives the entries pushed to this consumer.
	 */
	protected final IStorePartitionUpdate targetPartitionUpdate;
	protected final IMixedWorkloadPool pool;

	/**
	 * Constructs an async consumer
	 *
	 * @param completer completer of tasks this consumer will fork if needed.
	 * @param targetPartitionUpdate The partition update to update once entries have been pushed to this consumer.
	 * @param pool The pool used to run the tasks of this consumer.
	 */
	protected APartitionUpdateConsumer(final CountedCompleter<?> completer,
			final IStorePartitionUpdate targetPartitionUpdate,
			final IMixedWorkloadPool pool) {
		// BLOCK_SIZE of 1024 is given to AAsyncConsumer as the expected element count.
		super(completer, BLOCK_SIZE);
		this.targetPartitionUpdate = targetPartitionUpdate;
		this.pool = pool;
	}

	@Override
	protected void forkOrSubmitTask(ForkJoinTask<?> task) {
		// Tasks always target the partition's transaction pool. The choice between submitting and
		// forking is left to QfsThreadPool.submitOrFork.
		QfsThreadPool.submitOrFork(this.pool.getTransactionPool(), task);
	}
}
