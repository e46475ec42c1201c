package com.selsaren.pool.impl;

import com.selsaren.pool.IMixedWorkloadPool;

import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The thread pools shared by the application: a common pool, one {@link IMixedWorkloadPool} per NUMA
 * node, and a scheduler for delayed work. They are created on first use.
 */
public class QFSPools {

	/** The number of mixed workload pools: the platform layer exposes one node. */
	private static final int POOL_COUNT = 1;

	private QFSPools() {}

	/**
	 * @return the pool for the work that has no NUMA preference
	 */
	public static ForkJoinPool commonPool() {
		return Holder.COMMON;
	}

	/**
	 * @return the number of mixed workload pools
	 */
	public static int getPoolCount() {
		return POOL_COUNT;
	}

	/**
	 * @param poolId the id of the pool, between 0 and {@link #getPoolCount()} excluded
	 * @return the mixed workload pool
	 */
	public static IMixedWorkloadPool getMixedWorkloadPool(final int poolId) {
		if (poolId < 0 || poolId >= POOL_COUNT) {
			throw new IllegalArgumentException("There is no pool " + poolId + ", the pool count is " + POOL_COUNT);
		}
		return Holder.MIXED[poolId];
	}

	/**
	 * @return the scheduler of the delayed work, such as query timeouts
	 */
	public static ScheduledExecutorService getSchedulerService() {
		return Holder.SCHEDULER;
	}

	/** Lazy holder of the pools. */
	private static class Holder {

		static final ForkJoinPool COMMON = PoolUtil.namedExecutorService("qfs-common");

		static final IMixedWorkloadPool[] MIXED = createMixedWorkloadPools();

		static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(runnable -> {
			final Thread thread = new Thread(runnable, "qfs-scheduler");
			thread.setDaemon(true);
			return thread;
		});

		static IMixedWorkloadPool[] createMixedWorkloadPools() {
			final IMixedWorkloadPool[] pools = new IMixedWorkloadPool[POOL_COUNT];
			for (int i = 0; i < POOL_COUNT; ++i) {
				pools[i] = new MixedWorkloadPool(
						i,
						i,
						PoolUtil.namedExecutorService("qfs-query-" + i),
						PoolUtil.namedExecutorService("qfs-transaction-" + i));
			}
			return pools;
		}
	}

	/** Basic {@link IMixedWorkloadPool}. */
	protected static class MixedWorkloadPool implements IMixedWorkloadPool {

		/** The id of the pool. */
		protected final int poolId;
		/** The NUMA node of the pool. */
		protected final int numaNode;
		/** The query pool. */
		protected final ForkJoinPool queryPool;
		/** The transaction pool. */
		protected final ForkJoinPool transactionPool;

		/**
		 * Constructor.
		 *
		 * @param poolId the id of the pool
		 * @param numaNode the NUMA node of the pool
		 * @param queryPool the query pool
		 * @param transactionPool the transaction pool
		 */
		protected MixedWorkloadPool(
				final int poolId,
				final int numaNode,
				final ForkJoinPool queryPool,
				final ForkJoinPool transactionPool) {
			this.poolId = poolId;
			this.numaNode = numaNode;
			this.queryPool = queryPool;
			this.transactionPool = transactionPool;
		}

		@Override
		public int getPoolId() {
			return this.poolId;
		}

		@Override
		public int getNumaNode() {
			return this.numaNode;
		}

		@Override
		public ForkJoinPool getQueryPool() {
			return this.queryPool;
		}

		@Override
		public ForkJoinPool getTransactionPool() {
			return this.transactionPool;
		}

		@Override
		public String toString() {
			return "MixedWorkloadPool[" + this.poolId + ", node " + this.numaNode + "]";
		}
	}

}
