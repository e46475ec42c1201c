package com.selsaren.pool;

import java.util.concurrent.ForkJoinPool;

/**
 * A pair of thread pools bound to one NUMA node: one for the queries and one for the transactions,
 * so that neither workload starves the other.
 */
public interface IMixedWorkloadPool {

	/**
	 * @return the id of this pool
	 */
	int getPoolId();

	/**
	 * @return the NUMA node the threads of this pool run on
	 */
	int getNumaNode();

	/**
	 * @return the pool running the queries
	 */
	ForkJoinPool getQueryPool();

	/**
	 * @return the pool running the transactions
	 */
	ForkJoinPool getTransactionPool();

}
