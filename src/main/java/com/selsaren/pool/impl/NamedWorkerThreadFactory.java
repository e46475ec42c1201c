package com.selsaren.pool.impl;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Factory of {@link ForkJoinWorkerThread}s named after the pool: {@code name-worker-N}.
 */
public class NamedWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {

	/** The name of the pool. */
	protected final String name;

	/** The number of the next worker. */
	protected final AtomicInteger counter = new AtomicInteger();

	/**
	 * Constructor.
	 *
	 * @param name the name of the pool
	 */
	public NamedWorkerThreadFactory(final String name) {
		this.name = name;
	}

	@Override
	public ForkJoinWorkerThread newThread(final ForkJoinPool pool) {
		final ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
		thread.setName(this.name + "-" + PoolUtil.WORKER_ALIAS + "-" + this.counter.getAndIncrement());
		thread.setDaemon(true);
		return thread;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + this.name + "]";
	}

}
