package com.selsaren.pool.impl;

import com.selsaren.platform.IPlatform;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Threadpool creation utility
 *
 */
public class PoolUtil {

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(PoolUtil.class.getName());

	/** The descriptive type for pool based configuration aliases */
	public static final String POOL_ALIAS = "pool";

	/** The descriptive type for worker-based configuration aliases */
	public static final String WORKER_ALIAS = "worker";

	/**
	 * Shuts down a pool, logging when it does not terminate in time
	 * @param pool the pool to shut down
	 * @param timeout the time to wait for the termination
	 * @param unit the unit of the timeout
	 */
	protected static void forceShutdownPool(final ExecutorService pool, final long timeout, final TimeUnit unit) {
		// shutdown() lets running and queued tasks finish; shutdownNow() is used only after the wait times out.
		pool.shutdown();
		boolean success = false;
		try {
			success = pool.awaitTermination(timeout, unit);
		} catch (InterruptedException e) {
			LOGGER.log(Level.SEVERE, "This thread should not have been interrupted.", e);
		}

		if (!success) {
			LOGGER.log(Level.INFO, "Pool " + pool + " did not shut down after " + timeout + " " + unit + "."
					+ " Forcing shutdown.");
			pool.shutdownNow();
		}
	}

	/**
	 * Creates a new {@link ExecutorService} with the given name and with a number of threads equal to the number of processors on the machine.
	 * The {@link ForkJoinWorkerThread} created by the resulting pool will have a name based on the given name.
	 * <p>
	 * This is equivalent to calling {@link #namedExecutorService(String, int)} with {@code nbOfThreads} set to {@code -1}.
	 *
	 * @param name The name
	 * @return The created {@link ExecutorService}
	 */
	public static ForkJoinPool namedExecutorService(final String name) {
		// A value of -1 is below 1, so createPoolConfig picks the processor count.
		return namedExecutorService(name, -1);
	}

	/**
	 * Creates a new {@link ExecutorService} with the given name.
	 * The {@link ForkJoinWorkerThread} created by the resulting pool will have a name based on the given name.
	 *
	 * @param name The name
	 * @param nbOfThreads The number of threads in the ForkJoin pool; if {@code nbOfThreads} is lower than 1 or higher than the number of processors, then {@code nbOfThreads} will be set as the number of processors on the platform.
	 * @return The created {@link ExecutorService} using the given name
	 */
	public static ForkJoinPool namedExecutorService(final String name, final int nbOfThreads) {
		final PoolConfig config = createPoolConfig(name, nbOfThreads);
		// Parallelism and worker naming come from createPoolConfig, so the same clamping applies.
		return new QfsThreadPool(config.getParallelism(), config.getFactory(), null, false);
	}

	public static PoolConfig createPoolConfig(final String name, final int nbOfThreads) {
		final ForkJoinPool.ForkJoinWorkerThreadFactory factory = new NamedWorkerThreadFactory(name);
		int threadCount = IPlatform.CURRENT_PLATFORM.getProcessorCount();
		// The result always lies between 1 and the processor count. For example, with 8 processors
		// a request of 4 gives 4, a request of 0 or -1 gives 8, and a request of 16 gives 8 with a
		// warning.
		if (nbOfThreads > 0 && nbOfThreads < threadCount) {
			threadCount = nbOfThreads;
		} else if (nbOfThreads > threadCount) {
			LOGGER.warning("Too many threads configured for the pool. Restricted to the max number of processors (" + threadCount + ") instead of " + nbOfThreads);
		}
		return new PoolConfig(threadCount, factory);
	}

	public static class PoolConfig {

		protected final int parallelism;

		protected final ForkJoinPool.ForkJoinWorkerThreadFactory factory;

		public PoolConfig(final int parallelism, final ForkJoinPool.ForkJoinWorkerThreadFactory factory) {
			this.parallelism = parallelism;
			this.factory = factory;
		}

		public int getParallelism() {
			return this.parallelism;
		}

		public ForkJoinPool.ForkJoinWorkerThreadFactory getFactory() {
			return this.factory;
		}

		@Override
		public boolean equals(final Object o) {
			if (o == this)
				return true;
			if (!(o instanceof PoolUtil.PoolConfig))
				return false;
			final PoolUtil.PoolConfig other = (PoolUtil.PoolConfig) o;
			if (!other.canEqual((Object) this))
				return false;
			if (this.getParallelism() != other.getParallelism())
				return false;
			final Object this$factory = this.getFactory();
			final Object other$factory = other.getFactory();
			if (this$factory == null ? other$factory != null : !this$factory.equals(other$factory))
				return false;
			return true;
		}

		/**
		 * A subclass can override this to refuse equality with a plain PoolConfig, which keeps
		 * equals symmetric.
		 */
		protected boolean canEqual(final Object other) {
			return other instanceof PoolUtil.PoolConfig;
		}

		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			result = result * PRIME + this.getParallelism();
			final Object $factory = this.getFactory();
			// hashCode uses the same fields as equals. A null factory contributes the fixed value
			// 43.
			result = result * PRIME + ($factory == null ? 43 : $factory.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "PoolUtil.PoolConfig(parallelism=" + this.getParallelism() + ", factory=" + this.getFactory() + ")";
		}
	}
}
