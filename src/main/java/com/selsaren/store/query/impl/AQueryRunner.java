/*
 * Runs queries through a fluent API: a query is either built with the store builder or passed in,
 * validated and compiled, then attached to a spawned copy of the runner on which parameters,
 * dictionarization and thread mode are set. A run first calls flush(), wrapping any failure, then
 * either runs the compiled query directly on the caller thread with a no-op sync, or forks a
 * cancellable task that submits it under a CompletionSync. Results flow to a cursor creator, to an
 * acceptor (wrapped to undictionarize when dictionarized values were not requested), or to a
 * converter-backed iterable. The stages share mutable instance state, so the order of the chained
 * calls decides which runner instance each setting lands on.
 */
package com.selsaren.store.query.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.util.function.impl.OptionalEither;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedRunnable;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.query.IBaseQueryRunner;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.ICursorConverter;
import com.selsaren.store.query.IOuterReferencePolicy;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.IQueryRunner;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.InvalidQueryException;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.query.plan.IQueryPlanner;
import com.selsaren.store.query.plan.impl.SimpleQueryPlanner;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Implements several stages of the fluent API at once, so most stage methods change this instance
 * and return it; only forQuery hands back a spawned copy carrying the compiled query.
 */
@SuppressWarnings("deprecation")
public abstract class AQueryRunner
		implements
			IBaseQueryRunner,
			IQueryRunner,
			IQueryRunner.IHasCompiledQuery<IQueryRunner.IHasRunnableQuery>,
			IQueryRunner.IHasRunnableQuery {

	/** Compiler used to prepare the query that will be executed. */
	protected QueryCompiler queryCompiler;

	/**
	 * Null until withQueryInternal sets it on a spawned runner; the run paths and the
	 * non-dictionarized withAcceptor branch dereference it, so forQuery must come first.
	 */
	protected ICompiledQuery compiledQuery;

	protected final IDatastoreSchemaQueryMetadata queryMetadata;

	/**
	 * Starts false; each onCurrentThread() sets it on this runner and no method here sets it back,
	 * so later runs on the same instance also stay on the caller thread.
	 */
	protected boolean onCurrentThread;

	/**
	 * When false, acceptor results pass through the compiled query's undictionarizer; the flag is
	 * also handed to the cursor creator in runCursor.
	 */
	protected boolean dictionarizedValues;

	/** Parameters of the query. */
	protected OptionalEither<Map<String, Object>, Object[]> parameters;

	/** {@link ICompletionSync} used when queries are executed using the {@link #onCurrentThread()} option. */
	protected static final ICompletionSync CURRENT_THREAD_COMPLETION_SYNC = new SyncCompletionSync();

	/**
	 * Constructor.
	 */
	protected AQueryRunner(IDatastoreSchemaQueryMetadata queryMetadata) {
		this.queryMetadata = queryMetadata;
		// With no parameters supplied, the query receives an empty OptionalEither rather than
		// null.
		this.parameters = OptionalEither.withNone();
		// Built with the default planner; withQueryPlanner replaces this compiler.
		this.queryCompiler = new QueryCompiler(DEFAULT_QUERY_PLANNER, this.queryMetadata);
		this.dictionarizedValues = false;
	}

	/**
	 * Default query planner used to compile queries: {@link SimpleQueryPlanner}.
	 */
	public static final IQueryPlanner DEFAULT_QUERY_PLANNER = SimpleQueryPlanner.INSTANCE;


	@Override
	public IQueryRunner withQueryPlanner(IQueryPlanner queryPlanner) {
		// Only queries compiled after this call use the new planner, because forQuery(IQuery)
		// compiles immediately.
		this.queryCompiler = new QueryCompiler(queryPlanner, this.queryMetadata);
		return this;
	}

	@Override
	public AQueryRunner withDictionarizedValues() {
		this.dictionarizedValues = true;
		return this;
	}

	@Override
	public IHasStore forStore(String storeName) {
		return new QueryBuilder(storeName);
	}

	@Override
	public IHasRunnableQuery forQuery(IQuery query) {
		// Compiles against this runner's current compiler, then attaches the result to a spawned
		// runner, so settings chained afterwards apply to the spawn and not to this instance.
		return withQueryInternal(compile(query));
	}

	@Override
	public IHasCompiledQuery<IHasRunnableQuery> forQuery(ICompiledQuery query) {
		return withQueryInternal(query);
	}

	@Override
	public IHasRunnableQuery withParameters(Map<String, Object> parameters) {
		// Named parameters are stored as the left side; nothing here ever fills the positional
		// right side.
		this.parameters = OptionalEither.withLeft(parameters);
		return this;
	}

	@Override
	public IHasRunnableQuery withoutParameters() {
		this.parameters = OptionalEither.withNone();
		return this;
	}

	@Override
	public ICursorRunner onCurrentThread() {

		// The flag is set on this runner before the adapter is returned, and the adapter's methods
		// delegate back here, so its run sees the current-thread mode.
		onCurrentThread = true;

		return new ICursorRunner() {

			@Override
			public ITimeoutCursorRunner withDictionarizedValues() {
				return AQueryRunner.this.withDictionarizedValues();
			}

			@Override
			public IHasAcceptor withAcceptor(IPartitionedResultAcceptor acceptor) {
				return AQueryRunner.this.withAcceptor(acceptor);
			}

			@Override
			public ICursor run() {
				return runCursor();
			}
		};
	}

	@Override
	public ICursor run() {
		return runCursor();
	}

	@Override
	public IHasAcceptor withAcceptor(IPartitionedResultAcceptor acceptor) {

		if (this.dictionarizedValues) {
			// Dictionarized values were requested, so the caller's acceptor receives partition
			// cursors unchanged.
			return new QueryRunnerWithAcceptor(acceptor);
		} else {
			// The undictionarizer is fetched now, when the acceptor is attached, which needs
			// compiledQuery to be set already.
			final ICompiledQuery.IUndictionarizer undictionarizer = this.compiledQuery.getUndictionarizer();
			return new QueryRunnerWithAcceptor(new IPartitionedResultAcceptor() {

				@Override
				public void onResult(int partitionId, ICursor result) {
					// Each partition cursor is converted before it reaches the caller; complete
					// and completeExceptionally pass through untouched.
					acceptor.onResult(partitionId, undictionarizer.undictionarize(result));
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
	public <T> IHasConverterWithoutTimeout<T>  withConverter(ICursorConverter<T> converter) {
		return new QueryRunnerWithConverter<>(converter);
	}

	@Override
	public IHasConverterWithoutTimeout<Map<String, Object>> withMapConverter() {
		return new QueryRunnerWithConverter<>(new MapCursorConverter());
	}

	/**
	 * Compile the query into an {@link ICompiledQuery enumerable query}.
	 *
	 * @param query the query to compile
	 * @return the compiled query
	 *
	 * @throws InvalidQueryException if the query is invalid or badly formatted
	 */
	public ICompiledQuery compile(final IQuery query) throws InvalidQueryException {
		return compile(this.queryCompiler, query);
	}

	/**
	 * Compile the query into an {@link ICompiledQuery enumerable query}.
	 *
	 * @param queryMetadata the metadata of the queried datastore
	 * @param query the query to compile
	 * @return the compiled query
	 *
	 * @throws InvalidQueryException if the query is invalid or badly formatted
	 */
	public static ICompiledQuery compile(final IDatastoreSchemaQueryMetadata queryMetadata, final IQuery query) {
		final QueryCompiler compiler = new QueryCompiler(queryMetadata);
		return compile(compiler, query);
	}

	private static ICompiledQuery compile(final QueryCompiler queryCompiler, final IQuery query) {
		// Validation runs before compilation, so a malformed query raises before the compiler
		// visits it; both passes work as visitors via accept.
		query.accept(new QueryValidator(queryCompiler.schemaQueryMetadata.getMetadata()));
		return query.accept(queryCompiler);
	}

	/**
	 *
	 * @param compiledQuery the actual compiled query to run.
	 * @return a clone of itself to use for this query run through the {@link AQueryRunner}
	 * */
	protected AQueryRunner withQueryInternal(ICompiledQuery compiledQuery) {
		// The subclass supplies the fresh runner; only compiledQuery is copied here, so whether
		// other settings carry over depends on spawn.
		AQueryRunner runner = spawn();
		runner.compiledQuery = compiledQuery;
		return runner;
	}

	protected abstract AQueryRunner spawn();

	/**
	 * Prepares and runs a query at the cursor level, using the specified query planner and parameters.
	 *
	 * @return the result of the query in formatted as a {@link ICursor cursor}
	 */
	protected ICursor runCursor() {		
		
		// The creator acts as the acceptor that collects partition results into the cursor
		// returned after completion.
		DatastoreQueryHelper.CursorCreator creator = new DatastoreQueryHelper.CursorCreator(compiledQuery, dictionarizedValues);
		ICompletionSync sync;
		
		sync = runCompletion(creator);
		// Blocks on the async path until the forked task completes; on the current-thread path the
		// query has already run, and the shared sync returns at once.
		sync.awaitCompletion();

		return creator.getCursor();
	}

	protected ICompletionSync runCompletion(IPartitionedResultAcceptor acceptor) {
		try {
			// A throwable from flush is wrapped with the store name, and the query is not run.
			flush();
		} catch (Throwable e) {
			throw new IxdaRoRuntimeException("A problem occurred while trying to flush the transaction in the store "
					+ compiledQuery.getOriginatingQuery().getStoreName(), e);
		}
		return runQuery(acceptor);
	}

	protected ICompletionSync runQuery(IPartitionedResultAcceptor acceptor) {

		if (onCurrentThread) {

			// The run completes synchronously here, so the shared static sync, whose isDone is
			// always true, is returned.
			runQuery(CURRENT_THREAD_COMPLETION_SYNC, acceptor);

			return CURRENT_THREAD_COMPLETION_SYNC;

		} else {

			ICompletionSync completer = new CompletionSync();

			runQuery(completer, acceptor);

			return completer;
		}
	}

	protected void runQuery(ICompletionSync completer, IPartitionedResultAcceptor acceptor) {
		if (onCurrentThread) {

			compiledQuery.run(getView(), acceptor, parameters);

		} else {

			// The casts require the sync to also be a CountedCompleter; the task submits the query
			// under that completer.
			ForkJoinTask<?> task = CancellableCountedRunnable.running((CountedCompleter) completer, r -> {
				try {
					compiledQuery.submit((CountedCompleter) completer, getView(), acceptor, parameters);
				} catch (Throwable t) {
					((CountedCompleter) completer).completeExceptionally(t);
				}
			});

			// Fork the new CountedCompleter
			task.fork();
		}
	}

	/**
	 * {@link IQueryRunner.IHasConverterWithoutTimeout} implementation.
	 */
	protected class QueryRunnerWithConverter<T> implements IHasConverterWithoutTimeout<T> {

		final protected ICursorConverter<T> converter;

		public QueryRunnerWithConverter(ICursorConverter<T> converter) {
			this.converter = converter;
		}

		@Override
		public Iterable<T> run() {
			return new CursorWrapper<>(runCursor(), this.converter);
		}

		@Override
		public ITimeoutIterableRunner<T> withTimeout(long timeout, TimeUnit unit) {
			// Builds the timeout stage on the outer runner and reapplies this converter to it.
			final IHasRunnableQueryWithTimeout runner = AQueryRunner.this.withTimeout(timeout, unit);
			return runner.withConverter(this.converter);
		}

		@Override
		public IIterableRunner<T> onCurrentThread() {
			// Sets the outer runner's flag, so runCursor below runs the query on the caller
			// thread.
			onCurrentThread = true;
			return new IIterableRunner<T>() {
				@Override
				public Iterable<T> run() {
					return new CursorWrapper<>(runCursor(), converter);
				}
			};
		}
	}

	/**
	 * No-op {@link ICompletionSync} used when queries are executed on the caller thread.
	 */
	public static class SyncCompletionSync implements ICompletionSync {

		@Override
		public boolean isDone() {
			return true;
		}

		@Override
		public void awaitCompletion() {

			// No op
		}

		@Override
		public void awaitCompletion(long timeout, TimeUnit unit) throws TimeoutException {

			// No op
		}
	}

	/**
	 * Implementation of {@link IQueryRunner.IHasAcceptor}.
	 */
	protected class QueryRunnerWithAcceptor implements IHasAcceptor {

		protected IPartitionedResultAcceptor acceptor;

		public QueryRunnerWithAcceptor(IPartitionedResultAcceptor acceptor) {
			this.acceptor = acceptor;
		}

		@Override
		public ICompletionSync run() {
			return runCompletion(this.acceptor);
		}

		@Override
		public void runAsync(CountedCompleter<?> completer) {

			try {
				flush();
			} catch (Throwable e) {
				throw new IxdaRoRuntimeException("A problem occurred while trying to flush the transaction in the store "
						+ AQueryRunner.this.compiledQuery.getOriginatingQuery().getStoreName(), e);
			}

			if (onCurrentThread) {

				// Only RuntimeExceptions are caught and routed to the completer; Errors and
				// checked throwables propagate to the caller.
				RuntimeException exception;
				try {
					compiledQuery.run(getView(), acceptor, parameters);
					exception = null;
				} catch (RuntimeException e) {
					exception = e;
				}

				if (exception == null) {
					// On success the caller's completer is signalled through tryComplete, as an
					// async run would do.
					completer.tryComplete();
				} else {
					completer.completeExceptionally(exception);
				}

			} else {

				// The cast requires the caller's completer to also implement ICompletionSync.
				runQuery((ICompletionSync) completer, this.acceptor);

			}

		}

		@Override
		public IVoidRunner onCurrentThread() {
			onCurrentThread = true;
			return new IVoidRunner() {
				@Override
				public void run() {
					// Runs on the caller thread and waits, which returns at once because the sync
					// is the no-op one.
					runCompletion(QueryRunnerWithAcceptor.this.acceptor).awaitCompletion();
				}
			};
		}
	}

	/**
	 * Internal fluid query builder.
	 */
	protected class QueryBuilder
			implements
				IHasStore,
				IHasCondition {

		protected final String storeName;

		protected ICondition condition;

		protected int limit;

		protected IOuterReferencePolicy outerReferencePolicy;

		public QueryBuilder(String storeName) {
			this.storeName = storeName;
			// Limit and outer reference policy keep these defaults unless the builder methods
			// change them before withAliasedFields.
			this.limit = 0;
			this.outerReferencePolicy = new RecordQuery.WithoutOuterReference();
		}

		@Override
		public IHasCondition withCondition(ICondition c) {
			// A null condition fails here with a NullPointerException carrying this message.
			this.condition = Objects.requireNonNull(c, "Null condition provided");
			return this;
		}

		@Override
		public IHasCondition withoutCondition() {
			// Selecting without a condition means the always-true condition.
			return withCondition(BaseConditions.TRUE);
		}

		@Override
		public IHasRunnableQuery selectingAllStoreFields() {
			// Selects only the queried store's own fields.
			return selecting(queryMetadata.getMetadata().getStoreMetadata(this.storeName).getFieldNames());
		}

		@Override
		public IHasRunnableQuery selectingAllReachableFields() {
			// Selects every field reachable from the store through the store graph.
			return selecting(DatastoreQueryHelper.getAllFields(queryMetadata.getMetadata().getStoreGraph(), this.storeName));
		}

		@Override
		public IHasRunnableQuery withAliasedFields(List<AliasedField> fields) {
			IRecordQuery query = new RecordQuery(
					storeName,
					condition,
					fields,
					outerReferencePolicy,
					limit);
			// The assembled record query is compiled and attached to a spawned runner, like any
			// query passed to forQuery.
			return AQueryRunner.this.forQuery(query);
		}

		@Override
		public IHasCondition withResultsLimit(int limit) {
			this.limit = limit;
			return this;
		}

		@Override
		public IHasCondition withOuterReferencePolicy(boolean autoDetecting, Collection<String> outerReferences) {
			return withOuterReferencePolicy(new RecordQuery.OuterReferencePolicy(
					autoDetecting,
					outerReferences
			));
		}

		@Override
		public IHasCondition withOuterReferencePolicy(IOuterReferencePolicy policy) {
			this.outerReferencePolicy = policy;
			return this;
		}
	}
}
