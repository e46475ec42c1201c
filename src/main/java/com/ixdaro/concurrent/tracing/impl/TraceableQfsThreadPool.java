package com.ixdaro.concurrent.tracing.impl;

import com.ixdaro.tracing.impl.Tracing;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.pool.impl.QfsThreadPool;

import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * {@link ForkJoinPool} subclass that ensures that executed tasks share the same <i>Distributed
 * Context Propagation</i> as their caller.
 */
public class TraceableQfsThreadPool extends QfsThreadPool {

	/**
	 * Constructor.
	 *
	 * @param parallelism the parallelism to use.
	 * @param factory the {@link ForkJoinPool.ForkJoinWorkerThreadFactory} to use to construct the
	 *            internal workers.
	 * @param handler the {@link Thread.UncaughtExceptionHandler} to specify for the workers.
	 * @param asyncMode whether to set the pool in FIFO mode ({@code true}) or in LIFO mode
	 *            ({@code false})
	 */
	public TraceableQfsThreadPool(int parallelism, ForkJoinPool.ForkJoinWorkerThreadFactory factory,
			Thread.UncaughtExceptionHandler handler, boolean asyncMode) {
		super(parallelism, factory, handler, asyncMode);
	}

	/**
	 * CancellableCountedCompleter tasks pass through unwrapped and run without the caller's trace.
	 * Every other task is wrapped so that its execution carries the submitting thread's span.
	 */
	private <T> ForkJoinTask<T> wrap(ForkJoinTask<T> delegate) {
		if (delegate instanceof CancellableCountedCompleter) {
			// We do not want to wrap the CancellableCountedCompleters
			return delegate;
		} else {
			return new TraceableForkJoinTask<>(delegate);
		}
	}

	@Override
	public <T> ForkJoinTask<T> submit(Callable<T> task) {
		// Callables and Runnables go through Tracing.wrap instead of TraceableForkJoinTask.
		return super.submit(Tracing.wrap(task));
	}

	@Override
	public <T> ForkJoinTask<T> submit(ForkJoinTask<T> task) {
		// For wrapped tasks, the returned task is the wrapper, not the one passed in. cancel,
		// complete and getRawResult on it forward to the delegate.
		return super.submit(wrap(task));
	}

	@Override
	public <T> ForkJoinTask<T> submit(Runnable task, T result) {
		return super.submit(Tracing.wrap(task), result);
	}

	@Override
	public ForkJoinTask<?> submit(Runnable task) {
		return super.submit(Tracing.wrap(task));
	}

	@Override
	public void execute(Runnable task) {
		super.execute(Tracing.wrap(task));
	}

	@Override
	public void execute(ForkJoinTask<?> task) {
		super.execute(wrap(task));
	}

}
