package com.selsaren.pool.impl;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;

/**
 * The {@link ForkJoinPool} of the application, with helpers that avoid a submission when the task can
 * be forked in the current pool.
 */
public class QfsThreadPool extends ForkJoinPool {

	/**
	 * Constructor.
	 *
	 * @param parallelism the parallelism to use
	 * @param factory the factory of the workers
	 * @param handler the handler of the exceptions of the workers, may be {@code null}
	 * @param asyncMode whether the pool is in FIFO mode ({@code true}) or in LIFO mode ({@code false})
	 */
	public QfsThreadPool(
			final int parallelism,
			final ForkJoinWorkerThreadFactory factory,
			final Thread.UncaughtExceptionHandler handler,
			final boolean asyncMode) {
		super(parallelism, factory, handler, asyncMode);
	}

	/**
	 * Forks the task if the current thread is a worker of the given pool, else submits it to that pool.
	 *
	 * @param pool the pool that must run the task
	 * @param task the task
	 */
	public static void submitOrFork(final ForkJoinPool pool, final ForkJoinTask<?> task) {
		final Thread current = Thread.currentThread();
		if (current instanceof ForkJoinWorkerThread && ((ForkJoinWorkerThread) current).getPool() == pool) {
			task.fork();
		} else {
			pool.execute(task);
		}
	}

	/**
	 * Forks the task in the current pool if the current thread is a worker, else submits it to the
	 * {@link QFSPools#commonPool() common pool}.
	 *
	 * @param task the task
	 */
	public static void trySubmit(final ForkJoinTask<?> task) {
		if (ForkJoinTask.inForkJoinPool()) {
			task.fork();
		} else {
			QFSPools.commonPool().execute(task);
		}
	}

}
