package com.selsaren.util.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Utilities for fork-join tasks and locks.
 */
public class QfsConcurrency {

	private QfsConcurrency() {}

	/**
	 * Forks tasks from a fork-join worker, or submits them to the common pool from any other
	 * thread. Null entries are skipped.
	 *
	 * @param tasks the tasks
	 */
	public static void smartForkAll(final Collection<? extends ForkJoinTask<?>> tasks) {
		final boolean inPool = ForkJoinTask.inForkJoinPool();
		for (final ForkJoinTask<?> task : tasks) {
			if (task == null) {
				continue;
			}
			if (inPool) {
				task.fork();
			} else {
				ForkJoinPool.commonPool().execute(task);
			}
		}
	}

	/**
	 * Forks tasks from a fork-join worker, or submits them to the common pool from any other
	 * thread.
	 *
	 * @param tasks the tasks
	 */
	public static void smartForkAll(final ForkJoinTask<?>... tasks) {
		smartForkAll(Arrays.asList(tasks));
	}

	/**
	 * Runs tasks in parallel and waits for all of them, even when some fail. The first failure is
	 * rethrown once every task is done.
	 *
	 * @param tasks the tasks
	 */
	public static void safeInvokeAll(final ForkJoinTask<?>... tasks) {
		safeInvokeAll(Arrays.asList(tasks));
	}

	/**
	 * Runs tasks in parallel and waits for all of them, even when some fail. The first failure is
	 * rethrown once every task is done.
	 *
	 * @param tasks the tasks
	 */
	public static void safeInvokeAll(final Collection<? extends ForkJoinTask<?>> tasks) {
		final List<ForkJoinTask<?>> all = new ArrayList<>(tasks);
		if (all.isEmpty()) {
			return;
		}
		for (int i = 1; i < all.size(); i++) {
			if (ForkJoinTask.inForkJoinPool()) {
				all.get(i).fork();
			} else {
				ForkJoinPool.commonPool().execute(all.get(i));
			}
		}
		RuntimeException failure = null;
		for (int i = 0; i < all.size(); i++) {
			try {
				if (i == 0) {
					all.get(0).invoke();
				} else {
					all.get(i).join();
				}
			} catch (RuntimeException | Error e) {
				if (failure == null) {
					failure = e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Lets a pool run the completion of a task, so that what the completion triggers runs in that
	 * pool rather than in the calling thread.
	 *
	 * @param pool the pool
	 * @param task the task to complete
	 */
	public static void completeInPool(final ForkJoinPool pool, final CountedCompleter<?> task) {
		pool.execute(ForkJoinTask.adapt(task::tryComplete));
	}

	/**
	 * Submits a task to a pool: forked when the current thread is a worker of that pool, executed
	 * by the pool otherwise.
	 *
	 * @param pool the pool
	 * @param task the task
	 */
	public static void submitInPool(final ForkJoinPool pool, final ForkJoinTask<?> task) {
		if (ForkJoinTask.getPool() == pool) {
			task.fork();
		} else {
			pool.execute(task);
		}
	}

	/**
	 * Acquires locks in order. If one cannot be acquired, the ones already held are released.
	 *
	 * @param locks the locks
	 */
	public static void acquireLocks(final List<? extends Lock> locks) {
		int acquired = 0;
		try {
			for (final Lock lock : locks) {
				lock.lock();
				acquired++;
			}
		} catch (RuntimeException | Error e) {
			releaseLocks(locks.subList(0, acquired));
			throw e;
		}
	}

	/**
	 * Releases locks in the reverse order of their acquisition.
	 *
	 * @param locks the locks
	 */
	public static void releaseLocks(final List<? extends Lock> locks) {
		for (int i = locks.size() - 1; i >= 0; i--) {
			locks.get(i).unlock();
		}
	}

	/**
	 * Creates a task with no parent and a holder to wait for its result.
	 *
	 * @param <R> the result type
	 * @param <T> the task type
	 * @param taskCreator creates the task from its parent completer ({@code null})
	 * @param errorMapper converts a failure of the task into the exception the result reports
	 * @return the holder
	 */
	public static <R, T extends CountedCompleter<R>> BlockingQueryHolder<R, T> createBlockingTask(
			final Function<CountedCompleter<?>, T> taskCreator,
			final BiFunction<T, Throwable, Exception> errorMapper) {
		return new BlockingQueryHolder<>(taskCreator.apply(null), errorMapper);
	}

	/**
	 * Creates a holder to wait for the result of an existing task.
	 *
	 * @param <R> the result type
	 * @param <T> the task type
	 * @param task the task
	 * @param errorMapper converts a failure of the task into the exception the result reports
	 * @return the holder
	 */
	public static <R, T extends CountedCompleter<R>> BlockingQueryHolder<R, T> createBlockingQueryHolder(
			final T task,
			final BiFunction<T, Throwable, Exception> errorMapper) {
		return new BlockingQueryHolder<>(task, errorMapper);
	}

	/**
	 * Holds a task and a future of its result, whose failures are converted by a mapper.
	 *
	 * @param <R> the result type
	 * @param <T> the task type
	 */
	public static class BlockingQueryHolder<R, T extends CountedCompleter<R>> {

		/** The task. */
		protected final T task;

		/** The result. */
		protected final Future<R> result;

		/**
		 * Constructor.
		 *
		 * @param task the task
		 * @param errorMapper converts a failure of the task into the exception the result reports
		 */
		public BlockingQueryHolder(final T task, final BiFunction<T, Throwable, Exception> errorMapper) {
			this.task = task;
			this.result = new Future<>() {

				@Override
				public boolean cancel(final boolean mayInterruptIfRunning) {
					return task.cancel(mayInterruptIfRunning);
				}

				@Override
				public boolean isCancelled() {
					return task.isCancelled();
				}

				@Override
				public boolean isDone() {
					return task.isDone();
				}

				@Override
				public R get() throws InterruptedException, ExecutionException {
					try {
						return task.get();
					} catch (ExecutionException e) {
						throw new ExecutionException(errorMapper.apply(task, e.getCause()));
					}
				}

				@Override
				public R get(final long timeout, final TimeUnit unit)
						throws InterruptedException, ExecutionException, TimeoutException {
					try {
						return task.get(timeout, unit);
					} catch (ExecutionException e) {
						throw new ExecutionException(errorMapper.apply(task, e.getCause()));
					}
				}
			};
		}

		/**
		 * Returns the task.
		 *
		 * @return the task
		 */
		public T getQueryTask() {
			return task;
		}

		/**
		 * Returns the future result of the task.
		 *
		 * @return the result
		 */
		public Future<R> getResult() {
			return result;
		}
	}

}
