package com.selsaren.pool;

import com.selsaren.pool.impl.QFSPools;

/**
 * The {@link IThreadPoolSelector selectors} of the pools of {@link QFSPools}. A negative pool id
 * selects the common pool.
 */
public class ThreadPoolSelectors {

	/** Selects the query pool of the mixed workload pool. */
	public static final IThreadPoolSelector QUERY_POOL =
			poolId -> poolId < 0 ? QFSPools.commonPool() : QFSPools.getMixedWorkloadPool(poolId).getQueryPool();

	/** Selects the transaction pool of the mixed workload pool. */
	public static final IThreadPoolSelector TRANSACTION_POOL =
			poolId -> poolId < 0 ? QFSPools.commonPool() : QFSPools.getMixedWorkloadPool(poolId).getTransactionPool();

	private ThreadPoolSelectors() {}

}
