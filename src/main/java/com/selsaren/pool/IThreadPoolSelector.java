package com.selsaren.pool;

import java.util.concurrent.ForkJoinPool;
import java.util.function.IntFunction;

/**
 * Selects the thread pool to use for a given pool id, see {@link ThreadPoolSelectors}.
 */
@FunctionalInterface
public interface IThreadPoolSelector extends IntFunction<ForkJoinPool> {

	/**
	 * @param poolId the id of a {@link IMixedWorkloadPool}, or a negative value for no preference
	 * @return the selected thread pool
	 */
	@Override
	ForkJoinPool apply(int poolId);

}
