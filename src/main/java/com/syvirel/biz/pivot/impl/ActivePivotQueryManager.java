package com.syvirel.biz.pivot.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.health.monitor.IHealthEventDispatcher;
import com.ixdaro.health.monitor.impl.ActivePivotQueryDone;
import com.ixdaro.health.monitor.impl.ActivePivotQueryFailed;
import com.ixdaro.health.monitor.impl.SlowActivePivotQuery;
import com.ixdaro.query.IAsyncAttachedQuery;
import com.ixdaro.time.ITimeSupplier;
import com.ixdaro.tracing.impl.Tracing;
import com.selsaren.concurrent.cancellable.ICancellableTask;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.concurrent.impl.CompletableExecutionStage;
import com.selsaren.concurrent.impl.FutureValue;
import com.selsaren.logging.MessagesQueries;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.util.impl.UnsafeUtil;
import com.syvirel.biz.pivot.IActivePivotQueryExecutor;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IFutureQueryResult;
import com.syvirel.biz.pivot.IQueryManager;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.query.IMultiVersionQuery;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.QueryCancellationException;
import com.syvirel.biz.pivot.query.QueryInterruptionException;
import com.syvirel.biz.pivot.query.QueryTimeoutException;
import com.syvirel.biz.pivot.query.impl.StreamEventProcessingQuery;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsSolver;
import com.syvirel.biz.pivot.query.missing.impl.MissingLocationsSolver;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.OperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;
import com.syvirel.fwk.query.IAttachedQuery;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.query.UnsupportedQueryException;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for checking whether a query can be executed, creating the initial query context with the
 * security context, initializing and providing {@link IQueryCache caches}.
 * <p>
 * The {@link ActivePivotQueryManager} calls the {@link IActivePivotQueryExecutor query executor} to answer
 * the query.
 * 
 */
public class ActivePivotQueryManager implements IQueryManager, IMonitoredComponent {
	/** Class logger */
	private static final Logger LOGGER = MessagesQueries.getLogger(ActivePivotQueryManager.class);
	/**
	 * Grace period before computing an execution task in seconds is considered expired. It must be lower than the polling period of expired queries check.
	 */
	private static final long EXPIRED_QUERIES_GRACE_PERIOD = 5;

	/** Security Facade */
	protected ISecurityFacade securityFacade;

	/** The query executor for this pivot. This object is related to a {@link QueryExecutionTask}. */
	final IActivePivotQueryExecutor queryExecutor;

	/** Current queries that are executing */
	private final ConcurrentMap<Long, QueryExecutionTask<?>> topQueriesFutures = new ConcurrentHashMap<>();
	/** The id of the last submitted query execution task */
	private final AtomicLong queryTaskId = new AtomicLong(0);
	/** The solver to add missing measures to distribution or drill through queries */
	private final IMissingLocationsSolver missingLocationsSolver;
	/** Supported query types */
	private final Set<String> supportedQueries;
	/** Can the query be executed? */
	private final IExecutionChecker executionChecker;
	/** Time supplier */
	private final ITimeSupplier clock;
	/** The multi version implementation of the pivot */
	@Deprecated(forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "MDX queries are no longer attached (kept for backward compatibility)")
	private final MultiVersionActivePivot multiVersion;
	/** The time at which the last query was started */
	private volatile long lastQueryStartTime;

	/** List of operation infos */
	private static final List<IOperationInfo> AVAILABLE_OPERATIONS = List.of(
			new SimpleCallOperationInfo("getRunningQueries", "List running queries", String.class),
			new OperationInfo("killRunningQuery", "Kill a running query", new String[] { "epochId", "queryId" }, new Class<?>[] { long.class, long.class }, null),
			new SimpleCallOperationInfo("killTopQueries", "Kill enqueued queries"));

	/**
	 * Constructor
	 * 
	 * @param mvPivot the multi version pivot
	 */
	ActivePivotQueryManager(final MultiVersionActivePivot mvPivot) {
		final ActivePivotBase base = mvPivot.getBase();
		this.queryExecutor = IActivePivotQueryExecutor.create(base.getDescription().getQueryExecutor().getPluginKey());

		this.missingLocationsSolver = new MissingLocationsSolver();
		base.getListenersManager().getListeners().add(this.missingLocationsSolver);

		this.clock = Objects.requireNonNull(base.getClock());
		this.lastQueryStartTime = this.clock.currentTimeMillis();
		this.securityFacade = Registry.create(ISecurityFacade.class);
		this.supportedQueries = computeSupportedQueryTypes();
		this.multiVersion = mvPivot;

		// The pivot base decides. Its AgentException is turned into a QueryException in
		// createQueryExecutionTask.
		this.executionChecker = query -> base.canExecuteQuery();
	}

	/** @return a Set of query types supported by the {@link IActivePivot ActivePivot}. */
	private Set<String> computeSupportedQueryTypes() {
		final Set<String> result = new HashSet<>();
		final IExtendedPlugin<IQuery<?>> queryPlugin = Registry.getExtendedPlugin(IQuery.class);
		for (final Object key : queryPlugin.keys()) {
			final IFactoryValue<IQuery<?>> factoryValue = queryPlugin.valueOf(key);
			try {
				final Class<?> implementationClass = factoryValue.getImplementationClass();
				// if it is an ActivePivot query (not a query from some extension)
				if (implementationClass.getCanonicalName().startsWith("com.syvirel.biz.pivot.query")) {
					final IQuery<?> query = factoryValue.create();
					// A factory that creates null is not counted as a supported query type.
					if (query != null) {
						result.add(key.toString());
					}
				}
			} catch (final Exception e) {
				LOGGER.log(Level.WARNING, e, () -> "Could not validate support for ActivePivot queries defined by " + factoryValue);
			}
		}
		// Read-only because attachQuery reads it from many threads without locking.
		return Collections.unmodifiableSet(result);
	}

	/** @return the id of the next query execution task */
	private long generateQueryId() {
		// Ids start at 1. -1 is used for sub-query tasks.
		return this.queryTaskId.incrementAndGet();
	}

	/**
	 * Find expired query execution tasks and cancel them
	 * 
	 * @return next time in milliseconds at which this method should be run
	 */
	long checkExpiredQueryExecutionTasks() {
		final long currentTime = this.clock.currentTimeMillis();
		long nextRunTime = Long.MAX_VALUE;
		for (final QueryExecutionTask<?> task : this.topQueriesFutures.values()) {
			// Check only tasks that actually have a startTime
			final long timeLimit;
			// Limits are in seconds, with the grace period added. Example: timeLimit 30 means the
			// task expires once more than 35000 ms have passed since startTime.
			if (task.timeLimit > 0) {
				// if a timeLimit is defined, use it
				timeLimit = task.timeLimit + EXPIRED_QUERIES_GRACE_PERIOD;
			} else if (task.query instanceof StreamEventProcessingQuery) {
				// Default behaviour for all QueryGroups *except* StreamEventProcessingQuery is to
				// finish after a specific time
				// In the case of a StreamEventProcessingQuery, the desired behaviour is to stop after
				// this query has not received any event for the specified period of time.
				// Example:
				// A new input event is a date a month after the last input, what should be the expiry time?
				// If the period of time is set to 60s, the answer is "60s after something happens".
				// Don't use startTime of the query
				timeLimit = ActivePivotManager.CheckExpiredQueriesTask.EXPIRED_QUERIES_POLLING_PERIOD;
			} else {
				// query is running indefinitely
				continue;
			}
			// startTime stays 0 until computeSafely runs, so queued tasks are not checked yet.
			if ((task.startTime > 0) && !task.isDone()) {
				final boolean isTaskExpired = (currentTime - task.startTime) > TimeUnit.SECONDS.toMillis(timeLimit);
				if (isTaskExpired) {
					task.printExpiredQueryWarning(currentTime);
					if (task.timeLimit > 0) {
						// Cancel the execution of the task.
						// Not needed for the behavior described just above
						task.completeExceptionally(new TimeoutException("The following query has exceeded its timeout of " + task.timeLimit + " seconds:" + task));
					}
				} else {
					// Earliest deadline among tasks that have not expired. Long.MAX_VALUE is
					// returned when none is pending.
					final long dueTime = task.startTime + TimeUnit.SECONDS.toMillis(timeLimit);
					if (dueTime < nextRunTime) {
						nextRunTime = dueTime;
					}
				}
			}
		}
		return nextRunTime;
	}

	/**
	 * Kill all queries (in each epoch) currently running by canceling them. Don't call directly. Use the operation
	 * {@code killTopQueries} on the {@link IQueryManager query manager monitor} through JMX.
	 */
	public void killTopQueries() {
		for (final ForkJoinTask<?> queryTask : this.topQueriesFutures.values()) {
			// Only top-level tasks are in this map. Sub-queries are reached through their parents.
			queryTask.cancel(true);
		}
	}

	/**
	 * Kill a specific query in a given epoch. Don't call directly. Use the operation {@code killRunningQuery} on the {@link IQueryManager query manager monitor} through JMX.
	 * 
	 * @param epochId the id of the epoch on which the {@link IQuery query} is executing
	 * @param queryId the id of the query to kill
	 */
	public void killRunningQuery(final long epochId, final long queryId) {
		// Cancel the execution of the task
		final QueryExecutionTask<?> queryTask = this.topQueriesFutures.get(queryId);
		if (queryTask != null) {
			assert queryTask.getPivot().getEpochId() == epochId;
			queryTask.cancel(new QueryCancellationException(queryTask.query));
		}
	}

	/**
	 * List all running queries in all epochs. Don't call directly. Use the operation {@code getRunningQueries} on the {@link IQueryManager query manager monitor} through JMX.
	 */
	public String getRunningQueries() {
		final long currentTime = this.clock.currentTimeMillis();
		final StringBuilder sb = new StringBuilder();
		for (final Map.Entry<Long, QueryExecutionTask<?>> entry : this.topQueriesFutures.entrySet()) {
			final QueryExecutionTask<?> queryTask = entry.getValue();
			final ISecurityDetails securityDetails = queryTask.securityDetails;
			final long creationElapsed = currentTime - queryTask.creationTime;
			final long startElapsed = queryTask.startTime > 0L ? currentTime - queryTask.startTime : -1L;
			// Display the relative times in milliseconds
			sb.append("EpochId=")
					.append(queryTask.getPivot().getEpochId())
					.append(", QueryId=")
					.append(entry.getKey())
					.append(", User=")
					.append(securityDetails != null ? securityDetails.getUserName() : null)
					.append(", TimeSinceCreation=")
					.append(creationElapsed)
					.append(" ms")
					.append(", TimeSinceStart=")
					.append(startElapsed)
					.append(" ms")
					.append(", Cancelled=")
					.append(queryTask.isCancelled() || queryTask.getInterruptor().isInterrupted())
					.append(", Query=")
					.append(queryTask.query)
					.append('\n');
		}
		return sb.toString();
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Collections.emptyList();
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return ActivePivotQueryManager.AVAILABLE_OPERATIONS;
	}

	@Override
	public IStatistics getStatistics() {
		return null;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <ResultT> ResultT execute(final IQuery<ResultT> query, final IActivePivotVersion pivotVersion) throws QueryException {
		final QueryExecutionTask<ResultT> queryTask = createQueryExecutionTask(null, query, pivotVersion);
		// If we are already in a fork-join pool de-facto, call "invoke"
		// Unless the task is a top-level task.
		final boolean inForkJoinPool = ForkJoinTask.inForkJoinPool();
		// Sub-query inside a worker thread: invoke runs it in the current thread and returns its
		// result. Top-level queries instead go through getWithQueriesTimeLimit so their time limit
		// applies.
		if (inForkJoinPool && !queryTask.isTopLevelQuery()) {
			// Invoke
			return queryTask.invoke();
		}
		// Execute directly if already in a fork-join worker thread
		if (inForkJoinPool) {
			// Already in a worker thread, so the top-level task is computed here rather than
			// submitted. getWithQueriesTimeLimit then schedules the timeout because it sees a
			// fork-join pool.
			queryTask.compute();
		} else {
			// Submit the task from an external thread.
			QFSPools.commonPool().submit(queryTask);
		}
		return queryTask.getWithQueriesTimeLimit();
	}

	@Override
	public <ResultT> IFutureQueryResult<ResultT> executeAsync(final CountedCompleter<?> completer, final IQuery<ResultT> query, final IActivePivotVersion pivotVersion) throws QueryException {
		final QueryExecutionTask<ResultT> queryTask = createQueryExecutionTask(completer, query, pivotVersion);
		if (completer != null) {
			CancellableCountedCompleterWithChildren.addChild(completer, queryTask);
		}
		submitOrFork(queryTask);
		return queryTask;
	}

	@Override
	public <ResultT> CompletionStage<ResultT> executeAsync(final IQuery<ResultT> query, final IActivePivotVersion pivotVersion) throws QueryException {
		// A single CompletableExecutionStage is used as the completer of the query task
		final CompletableExecutionStage<ResultT> completer = CompletableExecutionStage.singleChildIdentity();
		final QueryExecutionTask<ResultT> queryTask = createQueryExecutionTask(completer, query, pivotVersion);
		CancellableCountedCompleterWithChildren.addChild(completer, queryTask);
		// Called only after the query task is registered as the completer's child, so the returned
		// stage waits on that child.
		completer.tryComplete();
		submitOrFork(queryTask);
		// Scheduled after submission. A failure while scheduling cancels the already running task
		// before rethrowing.
		queryTask.scheduleTimeout();
		return completer.toCompletableStage();
	}

	/**
	 * Submits the given task to the common pool or forks it, if called from a
	 * ForkJoinWorkerThread.
	 * 
	 * @param task the task to fork/submit.
	 */
	private void submitOrFork(final CancellableCountedCompleter<?> task) {
		if (ForkJoinTask.inForkJoinPool()) {
			task.fork();
		} else {
			QFSPools.commonPool().submit(task);
		}
	}

	/**
	 * Creates the task that should be used to execute the given query.
	 * 
	 * @param <ResultT>    the type of the result.
	 * @param completer    the completer.
	 * @param query        the query.
	 * @param pivotVersion the pivot version.
	 * 
	 * @return the task.
	 * 
	 * @throws QueryException if the query cannot be executed.
	 */
	private <ResultT> QueryExecutionTask<ResultT> createQueryExecutionTask(
			final CountedCompleter<?> completer,
			final IQuery<ResultT> query,
			final IActivePivotVersion pivotVersion) throws QueryException {
		final IEpoch epoch = pivotVersion.getEpoch();
		// Rejected before the execution check and before any cache or id is created.
		if (epoch.isShadow()) {
			throw new IllegalStateException("Query should not be executed on shadow version [" + epoch.toHumanString() + "]");
		}
		// Execute query
		try {
			this.executionChecker.canExecuteQuery(query);
		} catch (final AgentException e) {
			throw new QueryException(query, e);
		}

		final IActivePivotContext context = pivotVersion.getContext();

		final IQueryCache previousQueryCache = context.get(IQueryCache.class);

		final QueryExecutionTask<?> parentQueryTask;
		final boolean queryCacheCreated;
		final long taskId;

		// Get or create query cache
		if (previousQueryCache == null || previousQueryCache.getActivePivotEpoch() != epoch.getId()) {
			// Ignore the cache of previous version
			queryCacheCreated = true;
			// taskId is the freshly generated query id
			taskId = generateQueryId();
			parentQueryTask = null;
			context.set(IQueryCache.class, IQueryCache.create(epoch.getId(), ((ActivePivotVersion) pivotVersion).retrieveMatchingDatabase(), taskId));
		} else {
			queryCacheCreated = false;
			// Sub-queries running under an existing cache find their top-level task through this
			// entry. The parent is only ever looked up in topQueriesFutures, so it is always a
			// top-level task with a non-null subQueriesFutures map.
			final Long topLevelQueryId = (Long) previousQueryCache.get("qfs.topLevelQuery");
			if (topLevelQueryId != null) {
				parentQueryTask = this.topQueriesFutures.get(topLevelQueryId);
			} else {
				parentQueryTask = null;
			}
			// taskId is manually handled
			if (parentQueryTask != null) {
				taskId = -1L;
			} else {
				LOGGER.warning(() -> "Could not find parent task for sub-query " + query);
				taskId = generateQueryId();
			}

		}

		try {
			// The freshly created cache is placed in the context only while the task is
			// constructed, because the task receives that context. The finally block puts the
			// previous cache back, so the caller's context is left as it was, even if construction
			// throws.
			return completer == null ? new QueryExecutionTask<>(pivotVersion, query, parentQueryTask, taskId)
					: new QueryExecutionTask<>(pivotVersion, completer, query, parentQueryTask, taskId);
		} finally {
			if (queryCacheCreated) {
				pivotVersion.getContext().set(IQueryCache.class, previousQueryCache);
			}
		}
	}

	ConcurrentMap<Long, QueryExecutionTask<?>> getTopQueriesFutures() {
		return topQueriesFutures;
	}

	IMissingLocationsSolver getMissingLocationsSolver() {
		return missingLocationsSolver;
	}

	Set<String> getSupportedQueries() {
		return supportedQueries;
	}

	long getLastQueryStartTime() {
		return lastQueryStartTime;
	}

	void setLastQueryStartTime(final long lastQueryStartTime) {
		this.lastQueryStartTime = lastQueryStartTime;
	}

	/**
	 * The class that manages the query execution and listen to the completion.
	 * 
	 * @param <R> The result type of the task
	 *
	 */
	public class QueryExecutionTask<R> extends ContextualCancellableCountedCompleter<R> implements IFutureQueryResult<R> {
		/**
		 * Class version
		 */
		private static final long serialVersionUID = 60002L;

		/** The associated query */
		private final IQuery<R> query;
		/** Pivot on which the query will be executed. */
		private final transient IActivePivotVersion pivotVersion;
		/** The parent task (for a subquery task) */
		private final QueryExecutionTask<?> parentQueryTask;
		/** The sub query tasks for this query */
		private final ConcurrentMap<QueryExecutionTask<?>, QueryExecutionTask<?>> subQueriesFutures;
		/** The security of the user who submitted the query */
		private final ISecurityDetails securityDetails;
		/** The unique id of this top-level task. {@code -1L} for a subquery task */
		private final long taskId;
		/** Time at which the task has been created */
		private final long creationTime;
		/** Maximum execution time of the task in seconds */
		private final int timeLimit;
		/** Time at which the task execution has started */
		private long startTime;
		/** Time at which the task execution has completed */
		private long completionTime = -1L;
		/** Future to get the query. */
		private transient Future<R> futureResult;
		/** Future scheduled on time out */
		private transient ScheduledFuture<?> timeoutFuture;

		/**
		 * Creates the runnable to answer the query.
		 * 
		 * @param pivotVersion    the pivot version.
		 * @param query           the query.
		 * @param parentQueryTask the parent task, {@code null} for a top-level query.
		 * @param taskId          the id of the task.
		 */
		QueryExecutionTask(
				final IActivePivotVersion pivotVersion,
				final IQuery<R> query,
				final QueryExecutionTask<?> parentQueryTask,
				final long taskId) {
			super(CancellationUtils.getCurrentInterruptor(), pivotVersion.getContext());
			this.query = query;
			this.pivotVersion = pivotVersion;
			this.creationTime = System.currentTimeMillis();
			// Register the current security details
			this.securityDetails = ActivePivotQueryManager.this.securityFacade.snapshotSecurityDetails();
			this.parentQueryTask = parentQueryTask;
			// Sub-queries get no time limit (-1) and no sub-query map, and they are registered in
			// their parent's map instead of topQueriesFutures.
			if (parentQueryTask == null) {
				subQueriesFutures = new ConcurrentHashMap<>();
				timeLimit = getQueriesTimeLimit();
				this.taskId = taskId;
			} else {
				subQueriesFutures = null;
				timeLimit = -1;
				this.taskId = -1L;
			}
			addToFuturesMap();
		}

		/**
		 * Creates the runnable to answer the query.
		 * 
		 * @param pivotVersion    the pivot version.
		 * @param completer       the completer for the thread that submits the queries.
		 * @param query           the query.
		 * @param parentQueryTask the parent task, {@code null} for a top-level query.
		 * @param taskId          the id of the task.
		 */
		QueryExecutionTask(
				final IActivePivotVersion pivotVersion,
				final CountedCompleter<?> completer,
				final IQuery<R> query,
				final QueryExecutionTask<?> parentQueryTask,
				final long taskId) {
			super(completer, pivotVersion.getContext());
			this.query = query;
			this.pivotVersion = pivotVersion;
			this.creationTime = System.currentTimeMillis();
			// Register the current security details
			this.securityDetails = ActivePivotQueryManager.this.securityFacade.snapshotSecurityDetails();
			this.parentQueryTask = parentQueryTask;
			if (parentQueryTask == null) {
				subQueriesFutures = new ConcurrentHashMap<>();
				timeLimit = getQueriesTimeLimit();
				this.taskId = taskId;
			} else {
				subQueriesFutures = null;
				timeLimit = -1;
				this.taskId = -1L;
			}
			addToFuturesMap();
		}

		private int getQueriesTimeLimit() {
			final IQueriesTimeLimit queryTimeLimit = IQueriesTimeLimit.getFromContext(pivotVersion.getContext());
			// With no IQueriesTimeLimit in the context, top-level queries are limited to 30
			// seconds.
			return queryTimeLimit != null ? queryTimeLimit.getTimeLimitInSeconds() : 30; // in seconds
		}

		@Override
		public IActivePivotVersion getPivot() {
			return this.pivotVersion;
		}

		public boolean isTopLevelQuery() {
			return parentQueryTask == null;
		}

		/**
		 * Add the execution task to the futures map of running tasks.
		 */
		protected void addToFuturesMap() {
			if (parentQueryTask == null) {
				// If no parent query task, then this task is a top-level query task.
				getTopQueriesFutures().put(taskId, this);
			} else {
				parentQueryTask.subQueriesFutures.put(this, this);
			}
		}

		/**
		 * General cleanup on query completion.
		 */
		private void removeFromFuturesMap() {
			if (parentQueryTask == null) {
				// If no parent query task, then this task is a top-level query task.
				@SuppressWarnings("unlikely-arg-type")
				final QueryExecutionTask<?> removed = getTopQueriesFutures().remove(taskId);
				// The entry under this id must be exactly this task. Anything else means the map
				// no longer matches the running tasks.
				if (removed != this) {
					throw new IllegalStateException("Could not remove query task " + this + " from current queries map.");
				}
			} else {
				// Two-argument remove succeeds only if this exact task is still registered under
				// itself.
				if (!parentQueryTask.subQueriesFutures.remove(this, this)) {
					throw new IllegalStateException("Could not remove query task " + this + " from current queries map.");
				}
			}
		}

		@Override
		protected ICancellableTask pushExecutionContext() {
			final ICancellableTask prev = super.pushExecutionContext();
			// The snapshot is taken when the task is built. Each execution installs it on the
			// running thread and clears it in popExecutionContext.
			if (this.securityDetails != null) {
				// Change the security context for this query
				ActivePivotQueryManager.this.securityFacade.setSecurityDetails(this.securityDetails);
			}
			return prev;
		}

		@Override
		protected void popExecutionContext(final ICancellableTask prevTask) {
			if (this.securityDetails != null) {
				// Clear the security context
				ActivePivotQueryManager.this.securityFacade.clearSecurityDetails();
			}
			super.popExecutionContext(prevTask);
		}

		@Override
		protected void computeSafely() throws Throwable {
			this.startTime = System.currentTimeMillis();
			// Completion time is not used when canceled
			this.completionTime = this.startTime - 1L;
			ActivePivotQueryManager.this.setLastQueryStartTime(startTime);
			Tracing.decorateSpanWithQuery(query);

			try {
				// This task is passed as parent so the executor's asynchronous work completes it.
				// On failure, a FutureValue holding the exception is stored so getRawResult still
				// has a future to read before the exception propagates.
				this.futureResult = executeAttachedAsync(this, attachQuery(this.query));
			} catch (final QueryException ex) {
				this.futureResult = new FutureValue<>(ex);
				throw ex;
			}
		}

		/**
		 * Throws an exception if the query type is not supported. return the attached query.
		 * 
		 * @param query the query
		 * @param <ResultT> result type
		 * @return the {@link IAsyncAttachedQuery} of this query
		 * @throws UnsupportedQueryException if the query type is not supported
		 */
		@SuppressWarnings("unchecked")
		private <ResultT> IAsyncAttachedQuery<ResultT> attachQuery(final IQuery<ResultT> query) throws UnsupportedQueryException {
			if (!ActivePivotQueryManager.this.supportedQueries.contains(query.getType())) {
				throw new UnsupportedQueryException(
						query,
						"WRONG QUERY: The query of type {0} is unsupported. Queries supported are contained in: {1}.",
						query.getType(),
						ActivePivotQueryManager.this.supportedQueries);
			}
			// Multi-version queries are attached to the whole multi-version pivot, and all others
			// to this single version.
			if (query instanceof IMultiVersionQuery) {
				// attach to the ActivePivot because the complete multi version info is needed
				return (IAsyncAttachedQuery<ResultT>) IAttachedQuery.create(query.getType(), query, ActivePivotQueryManager.this.multiVersion);
			} else {
				return (IAsyncAttachedQuery<ResultT>) IAttachedQuery.create(query.getType(), query, this.pivotVersion);
			}
		}

		/**
		 * Execute the attached query on the remote agent or whatever implements the interfaces defined by {@link IActivePivotQueryExecutor#executeAsync}.
		 * 
		 * @param parent
		 *            the parent query that generated this subquery
		 * @param attachedQuery
		 *            the attached query
		 * @param <ResultT> result type
		 * @return the query result
		 * @throws QueryException if the query executor fails to execute the query
		 */
		private <ResultT> Future<ResultT> executeAttachedAsync(final QueryExecutionTask<ResultT> parent, final IAsyncAttachedQuery<ResultT> attachedQuery) throws QueryException {
			return ActivePivotQueryManager.this.queryExecutor.executeAsync(parent, attachedQuery);
		}

		@Override
		protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			// cancel(false) returns false when the scheduled timeout has already run. The task is
			// then treated as timed out even though its computation finished.
			if (timeoutFuture != null && !timeoutFuture.cancel(false)) {
				// task has a timeout and it has expired
				// silently log failed sub-queries before proceeding to finalization of task
				ensureSubQueriesCompletion();
				throw new QueryTimeoutException(query, this.timeLimit);
			}
			// Stamped before report so the reported duration uses it. On the success path, a later
			// compare-and-swap in onExceptionalCompletion then fails.
			this.completionTime = System.currentTimeMillis();
			ActivePivotQueryManager.this.multiVersion.getStatistics().afterQueryExecution(query, completionTime - this.startTime);
			report(null);
			removeFromFuturesMap();

			// Finally check no sub-query pending
			ensureSubQueriesCompletion();
			quietlyComplete();
		}

		@Override
		public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
			if (timeoutFuture != null) {
				timeoutFuture.cancel(false);
			}
			// There is maybe already a completion time set, don't override it.
			if (UnsafeUtil.compareAndSwapLong(this, COMPLETION_TIME_OFFSET, this.startTime - 1L, System.currentTimeMillis())) {
				report(ex);
				removeFromFuturesMap();
			}
			// Runs even when the compare-and-swap failed, so pending sub-queries are always failed
			// on exceptional completion.
			ensureSubQueriesCompletion();
			return completeExceptionallyIfNeeded(ex, caller);
		}

		/**
		 * Ensure that sub-queries have completed. If not, cancel them.
		 */
		private void ensureSubQueriesCompletion() {
			if (subQueriesFutures != null) {
				for (final QueryExecutionTask<?> subTask : subQueriesFutures.keySet()) {
					if (!subTask.isDone()) {
						subTask.printExpiredQueryWarning(System.currentTimeMillis());
						subTask.completeExceptionally(new IxdaRoRuntimeException(
								"A sub-query is not done while its parent query is done. SubQuery=" + subTask + ", ParentQuery" + this));
					}
				}
			}
		}

		@Override
		public R getRawResult() {
			// Interruption is checked before the result is read.
			this.interruptor.checkInterruption();
			try {
				return futureResult.get();
			} catch (final Exception ex) {
				// Every failure, including the ExecutionException from the future, is wrapped with
				// the query text.
				throw new IxdaRoRuntimeException(this.query.toString(), ex);
			}
		}

		/**
		 * Get the result, handling queries time limit.
		 * 
		 * @return the result
		 * @throws QueryException if an exception occurred while waiting for the result
		 */
		@Override
		public R getWithQueriesTimeLimit() throws QueryException {
			try {
				// Sub-queries (-1) and queries without a positive limit wait with no bound.
				if (timeLimit <= 0) {
					return get();
				}
				// scheduleTimeout throws if called twice for the same task, so each task must
				// reach this point at most once.
				if (ForkJoinTask.inForkJoinPool()) {
					scheduleTimeout();
				}
				return get(this.timeLimit, TimeUnit.SECONDS);
			} catch (final TimeoutException e) {
				cancel(e);
				ActivePivotQueryManager.this.multiVersion.getStatistics().queryTimeout(this.query);
				IHealthEventDispatcher.onEvent(new SlowActivePivotQuery(System.currentTimeMillis() - this.startTime, this.query, this.timeLimit));
				throw new QueryTimeoutException(this.query, this.timeLimit, e);
			} catch (final InterruptedException e) {
				cancel(e);
				throw new QueryInterruptionException(this.query, e);
			} catch (final ExecutionException e) {
				// The cause is unwrapped so the QueryException and the cancellation carry the
				// executor's own failure.
				final Throwable cause = e.getCause() != null ? e.getCause() : e;
				cancel(cause);
				throw new QueryException(this.query, "Could not execute query at epoch " + this.pivotVersion.getEpoch() + ".", cause);
			} catch (final CancellationException e) {
				// Nothing to do, the task was canceled
				throw new QueryCancellationException(this.query, e);
			} catch (final Throwable t) {
				cancel(t);
				throw t;
			}
		}

		@Override
		public void cancel(final Throwable cause) {
			super.cancel(cause);
			// ensure cache consistency even on cancellation
			if (getPivot().getAggregatesCache() != null) {
				getPivot().getAggregatesCache().invalidateTransientEntries();
			}
		}

		/**
		 * Schedules a timeout check on this task based on the query time limit if any.
		 * The check will run on the default Scheduler.
		 */
		@Override
		public void scheduleTimeout() {
			try {
				if (timeoutFuture != null) {
					throw new IxdaRoRuntimeException("Trying to schedule the timeout of " + this + " more than once.");
				}
				if (timeLimit > 0) {
					timeoutFuture = QFSPools.getSchedulerService().schedule(
							() -> {
								// The scheduled check does nothing once the task is done, and
								// onRegularCompletion detects that it fired through cancel(false).
								if (!isDone()) {
									IHealthEventDispatcher.onEvent(new SlowActivePivotQuery(System.currentTimeMillis() - this.startTime, this.query, this.timeLimit));
									cancel(new QueryTimeoutException(this.query, this.timeLimit));
								}
							},
							timeLimit,
							TimeUnit.SECONDS);
				}
			} catch (final Throwable t) {
				// Any failure while scheduling also cancels the task before the exception
				// propagates.
				cancel(t);
				throw t;
			}
		}

		/**
		 * End process on task finished, only log.
		 * 
		 * @param exception null if the query completed normally.
		 */
		private void report(final Throwable exception) {
			if (exception == null) {
				IHealthEventDispatcher.onEvent(new ActivePivotQueryDone(completionTime - startTime, this.query));
			} else {
				IHealthEventDispatcher.onEvent(new ActivePivotQueryFailed(completionTime - startTime, this.query, exception));
			}
			// The log line is skipped when completionTime is negative.
			if (completionTime >= 0L && LOGGER.isLoggable(Level.FINE)) {
				final StringBuilder builder = new StringBuilder();
				builder.append("Query ")
						.append(exception == null ? " successfully completed " : " failed to complete")
						.append(" in ")
						.append(completionTime - startTime)
						.append("ms after pending in the queue for ")
						.append(startTime - creationTime)
						.append("ms.");
				final IQueryCache queryCache = this.pivotVersion.getContext().get(IQueryCache.class);
				if (queryCache != null) {
					final Object sequenceNumber = queryCache.get("querySequenceNumber");
					if (sequenceNumber != null) {
						builder.append(" (sequence id #").append(sequenceNumber).append(")");
					}
				}
				builder.append(System.lineSeparator()).append(this.query);
				LOGGER.log(Level.FINE, builder.toString());
			}
		}

		private void printExpiredQueryWarning(final long currentTime) {
			LOGGER.warning(() -> "Expired query has been running for " + (currentTime - startTime) + " ms: [" + taskId + "] " + query);
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.fine("Pending tasks for [" + taskId + "] are:\n" + this.printPendingCompleters());
			}
		}

		@Override
		public String toString() {
			return "QueryTask on pivot [" + pivotVersion + "] for query [" + query + "]";
		}
	}

	/**
	 * Check if a query can be executed based on agents state.
	 * 
	 */
	@FunctionalInterface
	private interface IExecutionChecker {
		/**
		 * Check if a query can be executed.
		 * 
		 * @param query
		 *            the query to check
		 * @throws AgentException
		 *             if the execution of the query is not safe
		 */
		void canExecuteQuery(IQuery<?> query) throws AgentException;
	}

	/**
	 * Offset for the completion time in a QueryExecutionTask.
	 */
	private static final long COMPLETION_TIME_OFFSET;

	static {
		try {
			// Offset used by the compare-and-swap in onExceptionalCompletion. The class cannot
			// load if the field offset cannot be read.
			COMPLETION_TIME_OFFSET = UnsafeUtil.getFieldOffset(QueryExecutionTask.class, "completionTime");
		} catch (final SecurityException e) {
			throw new Error(e); // That should never happen
		}
	}
}
