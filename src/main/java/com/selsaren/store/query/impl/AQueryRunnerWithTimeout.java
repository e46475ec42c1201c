package com.selsaren.store.query.impl;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.util.function.impl.OptionalEither;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedRunnable;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.query.IBaseQueryRunner;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.ICursorConverter;
import com.selsaren.store.query.IQueryRunner;
import com.syvirel.fwk.util.MessageUtil;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A common base class for query runners with a timeout.
 *
 */
public abstract class AQueryRunnerWithTimeout
	implements IBaseQueryRunner, IQueryRunner.IHasCompiledQuery<IQueryRunner.IHasRunnableQueryWithTimeout>, IQueryRunner.IHasRunnableQueryWithTimeout {

	/** The timeout delay, with respect to {@code timeoutUnit}. */
	protected final long timeout;
	/** The time unit used for {@code timeout}. */
	protected final TimeUnit timeoutUnit;
	/** The common query runner parameters store. */
	protected final AQueryRunner underlying;

	/**
	 * Constructor.
	 *
	 * @param underlying the underlying query runner; must not be {@code null}.
	 * @param timeout the timeout value.
	 * @param timeoutUnit the unit of timeout, must not be {@code null}.
	 */
	protected AQueryRunnerWithTimeout(AQueryRunner underlying, long timeout, TimeUnit timeoutUnit) {
		super();
		this.underlying = underlying;
		this.timeoutUnit = timeoutUnit;
		this.timeout = timeout;
	}

	@Override
	public IQueryRunner.IHasRunnableQueryWithTimeout withParameters(Map<String, Object> parameters) {
		// Stores the parameters on the underlying runner and returns this same object, so a later
		// call to withParameters or withoutParameters replaces the earlier choice rather than
		// adding to it.
		underlying.parameters = OptionalEither.withLeft(parameters);
		return this;
	}

	@Override
	public IQueryRunner.IHasRunnableQueryWithTimeout withoutParameters() {
		underlying.parameters = OptionalEither.withNone();
		return this;
	}

	@Override
	public IQueryRunner.IHasRunnableQueryWithTimeout withDictionarizedValues() {
		// This runner only ever switches the flag on. It is read when withAcceptor is called and
		// when a cursor is built, so it must be set before those calls to take effect.
		underlying.dictionarizedValues = true;
		return this;
	}

	@Override
	public ICursor run() throws TimeoutException {
		return runCursor();
	}

	@Override
	public IQueryRunner.ICompletionRunner withAcceptor(IPartitionedResultAcceptor acceptor) {
		// The branch is chosen once, here. Turning dictionarized values on after this call does
		// not change the acceptor already wrapped.
		if (underlying.dictionarizedValues) {
			// Simple pass-through
			return new QueryRunnerWithAcceptor(acceptor);
		} else {
			// Undictionarize the result for the requested acceptor
			ICompiledQuery.IUndictionarizer undictionarizer = underlying.compiledQuery.getUndictionarizer();
			// Each partition result is undictionarized before the caller's acceptor sees it.
			// Completion and failure pass through unchanged.
			return new QueryRunnerWithAcceptor(new IPartitionedResultAcceptor() {
				@Override
				public void onResult(int partition, ICursor result) {
					var undictionarized = undictionarizer.undictionarize(result);
					acceptor.onResult(partition, undictionarized);
				}

				@Override
				public void complete() {
					acceptor.complete();
				}

				@Override
				public void completeExceptionally(Throwable ex) {
					acceptor.completeExceptionally(ex);
				}
			});
		}
	}

	@Override
	public <T> IQueryRunner.ITimeoutIterableRunner<T> withConverter(ICursorConverter<T> converter) {
		return new QueryRunnerWithConverterAndTimeout<>(converter);
	}

	@Override
	public IQueryRunner.ITimeoutIterableRunner<Map<String, Object>> withMapConverter() {
		return withConverter(new MapCursorConverter());
	}

	/**
	 * Executes the store query, blocks until completion and returns the resulting cursor.
	 *
	 * @return the cursor on the query results.
	 */
	protected ICursor runCursor() {
		// The creator is the acceptor that collects the partition results. Its cursor is read only
		// after awaitCompletion returns.
		var creator = new DatastoreQueryHelper.CursorCreator(underlying.compiledQuery, underlying.dictionarizedValues);
		ICompletionSync sync = new CompletionSync();
		runQuery(sync, creator);
		// Blocking until query completion
		sync.awaitCompletion();
		return creator.getCursor();
	}

	/**
	 * Executes the store query. Does not block until completion.
	 *
	 * @param acceptor the acceptor to notify when the query result is available.
	 * @see #runQuery(ICompletionSync, IPartitionedResultAcceptor)
	 */
	protected ICompletionSync runQuery(IPartitionedResultAcceptor acceptor) {
		ICompletionSync completer = new CompletionSync();
		runQuery(completer, acceptor);
		return completer;
	}

	/**
	 * Executes the store query. Does not block until completion.
	 *
	 * @param completer the completion sync on which the query runs.
	 * @param acceptor  the acceptor to notify when the query result is available.
	 * @see #runQuery(IPartitionedResultAcceptor)
	 */
	protected void runQuery(ICompletionSync completer, IPartitionedResultAcceptor acceptor) {
		// The timeout is scheduled before the task is forked, so the delay also covers the time
		// the task waits in the pool. A null future means the completer cannot be cancelled, and
		// then no interruption callback is registered. The completer must be a CountedCompleter,
		// or the cast fails.
		ScheduledFuture<?> scheduledTimeout = scheduleTimeout((CountedCompleter<?>) completer);
		// Any failure while submitting is routed to the completer, so it reaches whoever waits on
		// it rather than staying inside the forked task.
		ForkJoinTask<?> task = CancellableCountedRunnable.running((CountedCompleter<?>) completer, r -> {
			// Submit the query to the store in a running state
			try {
				underlying.compiledQuery.submit((CountedCompleter<?>) completer, underlying.getView(), acceptor, underlying.parameters);
			} catch (Throwable t) {
				((CountedCompleter<?>) completer).completeExceptionally(t);
			}
		});
		// Make the query interruptible by canceling the task
		if (scheduledTimeout != null) {
			((CancellableCountedCompleter) completer).getInterruptor()
					.registerCallbackOnInterruption(() -> task.cancel(true));
		}
		// Schedule the query in the query pool
		task.fork();
	}

	/**
	 * Schedules the completer to be canceled in the scheduler pool after the timeout delay. Does nothing if the
	 * completer is not a {@link CancellableCountedCompleter}.
	 *
	 * @param completer the completer to be canceled.
	 * @return the scheduled future on which {@link ScheduledFuture#cancel(boolean)} can be invoked to cancel the
	 * timeout, or {@code null} if the completer is not a {@link CancellableCountedCompleter}.
	 */
	private ScheduledFuture<?> scheduleTimeout(CountedCompleter<?> completer) {
		if (!(completer instanceof CancellableCountedCompleter)) {
			// Cancellation not possible
			return null;
		}
		// The message shows the delay in whole seconds, truncated: a 1500 ms timeout is printed as
		// PT1S and a 500 ms timeout as PT0S. The completer is cancelled with a TimeoutException
		// carrying that message.
		return QFSPools.getSchedulerService().schedule(() -> {
			// Cancellation delay triggered, cancel the query
			final String message = MessageUtil.formMessage("Query timed out {0}: {1}", Duration.ofSeconds(timeoutUnit.toSeconds(timeout)).toString(), underlying.compiledQuery);
			((CancellableCountedCompleter) completer).cancel(new TimeoutException(message));
		}, timeout, timeoutUnit);
	}

	/**
	 * Iterable query runner, synchronously returning the query result cursor once the query completes.
	 *
	 * @param <T> the resulting iterable row type.
	 *
	 */
	protected class QueryRunnerWithConverterAndTimeout<T> implements IQueryRunner.ITimeoutIterableRunner<T> {
		/** The converter to apply on the cursor to create the resulting rows. */
		protected final ICursorConverter<T> converter;

		/**
		 * Constructor.
		 *
		 * @param converter the cursor converter.
		 */
		public QueryRunnerWithConverterAndTimeout(ICursorConverter<T> converter) {
			this.converter = converter;
		}

		@Override
		public Iterable<T> run() throws TimeoutException {
			// Every call runs the query again and wraps a fresh cursor with the converter.
			return new CursorWrapper<>(AQueryRunnerWithTimeout.this.runCursor(), converter);
		}
	}

	/**
	 * Query runner giving the control of the future result acceptor to the user.
	 *
	 */
	protected class QueryRunnerWithAcceptor implements IQueryRunner.ICompletionRunner {

		/** The acceptor to notify when the query result is computed. */
		protected IPartitionedResultAcceptor acceptor;

		/**
		 * Constructor.
		 *
		 * @param acceptor The acceptor to notify when the query result is computed.
		 */
		public QueryRunnerWithAcceptor(IPartitionedResultAcceptor acceptor) {
			this.acceptor = acceptor;
		}

		@Override
		public ICompletionSync run() {
			// Returns as soon as the task is forked, and the caller waits on the returned sync.
			// Unlike runAsync, no flush is done first.
			return AQueryRunnerWithTimeout.this.runQuery(acceptor);
		}

		@Override
		public void runAsync(CountedCompleter<?> completer) {
			// Flush the transaction
			try {
				// If the flush fails, the query is never started. The error, with the store name,
				// is thrown to the caller, and the given completer is not completed here.
				AQueryRunnerWithTimeout.this.flush();
			} catch (Throwable e) {
				throw new IxdaRoRuntimeException("A problem occurred while trying to flush the transaction in the store "
					+ underlying.compiledQuery.getOriginatingQuery().getStoreName(), e);
			}
			// The completer must also implement ICompletionSync, or this cast fails.
			AQueryRunnerWithTimeout.this.runQuery((ICompletionSync) completer, acceptor);
		}
	}
}
