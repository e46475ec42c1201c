package com.selsaren.multiversion;

import com.selsaren.pool.IThreadPoolSelector;
import com.selsaren.pool.ThreadPoolSelectors;

/**
 * The epoch management policy.
 *
 */
public interface IEpochManagementPolicy {

	/**
	 * This method is triggered when a new {@link IEpoch epoch} is committed.
	 */
	void onCommit(IEpoch committedEpoch, IEpochHistory history);

	/**
	 * Invokes the policy behavior
	 *
	 * @param memoryManager the epoch manager.
	 */
	void invoke(IEpochManager memoryManager);

	/**
	 * @return the interval to invoke the method {@link #invoke(IEpochManager)}.
	 */
	long getInvokeInterval();

	/**
	 * @return {@code true} iff the epoch management policy fully release/compress/discard epochs each time a commit
	 * 	occurs
	 */
	boolean discardAtCommit();

	/**
	 * @return {@code true} iff the policy discard epochs each time the memory manager collects garbage versions (which
	 * 	can be for different reasons than a commit).
	 */
	boolean discardTriggeredByGc();

	/**
	 * @return The number of threads that are used to compress non head nodes.
	 */
	default int getCompressionThreadCount() {
		// This is a quarter of the transaction pool's parallelism, never below 1. Example: 8 gives
		// 2, and 3 gives 3 / 4 = 0, raised to 1.
		return Math.max(1, ThreadPoolSelectors.TRANSACTION_POOL.apply(0).getParallelism() / 4);
	}

	/**
	 * @return The thread pool used to compress non head nodes.
	 * @see #getCompressionThreadCount()
	 */
	default IThreadPoolSelector getCompressionThreadPool() {
		// This pool should be the one whose parallelism sizes getCompressionThreadCount.
		// Overriding one default without the other decouples them.
		return ThreadPoolSelectors.TRANSACTION_POOL;
	}
}
