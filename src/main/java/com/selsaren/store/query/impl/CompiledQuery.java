package com.selsaren.store.query.impl;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.commons.internal.condition.ConditionParameterMapper;
import com.ixdaro.database.commons.internal.query.DictionarizedToPlainCursorAdapter;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.store.IDatastoreView;
import com.ixdaro.util.function.IOptionalEither;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CompleterUtil;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.ICursorFactory;
import com.selsaren.store.query.IOuterReferencePolicy;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.condition.ICompiledOperation;
import com.selsaren.store.query.plan.ICompiledQueryPlan;
import com.selsaren.store.query.plan.IExecutionPlanBuilder;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.impl.ExecutionPlanBuilder;
import com.selsaren.store.query.plan.impl.MatchingRowsHolder;
import com.selsaren.store.query.plan.impl.SingleThreadExecutionPlanBuilder;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.trove.impl.QIntSet;
import com.syvirel.fwk.logging.impl.DatastoreQueryTiming;
import com.syvirel.fwk.logging.impl.QueryTimingCollector;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Compiled version of {@link IRecordQuery}. */
public class CompiledQuery implements ICompiledQuery {

	/** Logger. */
	private static final Logger logger = MessagesDatastore.getLogger(CompiledQuery.class);

	/** Query that serves as specification of this query. */
	protected final IRecordQuery originating;

	/** Compiled version of the condition. */
	protected final ICompiledQueryPlan plan;

	/** Factory to create cursors matching the result format. */
	protected final ICursorFactory cursorFactory;

	/** Partition skipper to limit the set of partitions the query is run on. */
	protected final IPartitionSelector partitionSelector;

	/** Parameter mapper that define an injective mapping between query parameter name and their ordinal position. */
	protected final ConditionParameterMapper parameterMapper;

	/** Result processor to undictionarize values. */
	protected final IUndictionarizer undictionarizer;

	/** Time spent building query execution plan. */
	protected long compilationTime;

	/** Describes how records returned by the query are formatted. */
	protected final IQueryResultFormat queryResultFormat;

	/**
	 * Mapping from the original IRecordFormat with RoaringBitmap to the current Cursor(s) format with TIntArrays (of
	 * dictionary ids).
	 * The field are given by field id in the given format.
	 * Note: those from the format used by the Cursor factory might differ from the original fields.
	 */
	protected final TIntIntMap fieldMapping;

	/** The partitioning. */
	private final IPartitioning partitioning;

	/** The Numa node's selector. */
	private final INumaNodeSelector numaNodeSelector;

	/**
	 * Creates a compiled query
	 * 
	 * @param originating the query that originated this compiled query
	 * @param compiledCondition the condition of the query compiled as a tree
	 * @param queryResultFormat the in-memory format of the query cursors
	 * @param fieldMapping the mapping from the original IRecordFormat with RoaringBitmap to the current Cursor(s)
	 *            format with TIntArrays
	 * @param cursorFactory the cursor factory
	 * @param partitionSkipper the component to select which partitions to run the query on
	 * @param parameterMapper the mapping between the name of the parameters to their ordinal position
	 * @param selectedFieldDictionaries the dictionaries of the columns present in the {@link IQueryResultFormat format}
	 * @param numaNodeSelector the numa node's selector
	 */
	public CompiledQuery(
			final IRecordQuery originating,
			final ICompiledQueryPlan compiledCondition,
			final IQueryResultFormat queryResultFormat,
			final IPartitioning partitioning,
			final TIntIntMap fieldMapping,
			final ICursorFactory cursorFactory,
			final IPartitionSelector partitionSkipper,
			final ConditionParameterMapper parameterMapper,
			final IDictionaryProvider selectedFieldDictionaries,
			final INumaNodeSelector numaNodeSelector) {
		this.originating = originating;
		this.cursorFactory = cursorFactory;
		this.plan = compiledCondition;
		this.queryResultFormat = queryResultFormat;
		this.fieldMapping = fieldMapping;
		this.partitionSelector = partitionSkipper;
		this.parameterMapper = parameterMapper;
		// The undictionarizer is built for the cursor factory's own result format. That format may
		// differ from the original fields, as described for fieldMapping.
		this.undictionarizer = new Undictionarizer(cursorFactory.getResultFormat(), selectedFieldDictionaries);
		this.partitioning = partitioning;
		this.numaNodeSelector = numaNodeSelector;
	}

	@Override
	public IRecordQuery getOriginatingQuery() {
		return this.originating;
	}

	@Override
	public ICursor runOnPartition(
			final IDatastoreView view,
			final int partitionId,
			final Object[] parameters,
			final IMatchingRowsHolder holder) {
		// The parameter count is checked before the selector uses the parameters. doRun checks it
		// again.
		this.parameterMapper.checkNumberParameters(parameters);
		final TIntSet ids = new QIntSet(new int[] { partitionId }, -1);
		final TIntSet skippedPartitions = this.partitionSelector.getPartitionsToRunOn(ids, parameters);

		// The set holds the partitions the selector keeps. When it is empty, no plan is built and
		// no timing is collected, and the caller gets an empty cursor.
		if (skippedPartitions.isEmpty()) {
			return this.cursorFactory.createEmptyCursor();
		} else {
			// This acceptor keeps only the cursor for partitionId and rethrows any failure as
			// IxdaRoRuntimeException. As a result, an error surfaces to the caller of
			// runOnPartition.
			final SinglePartitionCursorAcceptor acceptor = new SinglePartitionCursorAcceptor(partitionId);
			// The plan is built over the single requested partition. The set returned by the
			// selector serves only as the run/skip decision.
			this.doRun(view, ids, acceptor, holder, parameters);

			return acceptor.getResult();
		}

	}

	/**
	 * Plans the query execution.
	 *
	 * @param view The datastore view on which the query should be planned
	 * @param partitionIds The partitions to query
	 * @param acceptor The query results acceptor
	 * @param planBuilder The execution plan builder
	 * @return The generated execution plan
	 */
	protected List<ACompiledTask> plan(
			final IDatastoreView view,
			final TIntSet partitionIds,
			final IPartitionedResultAcceptor acceptor,
			final IExecutionPlanBuilder planBuilder) {
		final ICompiledQueryPlan plan = this.plan;

		// Condition operations are added to the builder before the per-partition acceptor tasks.
		// Result tasks read their rows from the holder that these operations fill.
		for (final ICompiledOperation operation : plan) {
			operation.plan(view, partitionIds, planBuilder);
		}

		final List<? extends IStorePartitionView> basePartitions =
				view.getPartitions(this.originating.getStoreName());
		// Every partition of the store gets a task, so the acceptor hears about each partition id.
		// Partitions outside partitionIds get an empty-completion task instead of a result task.
		for (final IStorePartitionView partition : basePartitions) {
			if (partitionIds.contains(partition.getPartitionId())) {
				planBuilder.addResultAcceptorTask(partition, acceptor);
			} else {
				planBuilder.addEmptyCompletionTaskForPartition(partition, acceptor);
			}
		}

		return planBuilder.build();
	}

	/**
	 * Runs a query execution plan.
	 *
	 * @param view The datastore view
	 * @param partitionIds The query partitions
	 * @param acceptor The query acceptor
	 * @param holder The result holder
	 * @param parameters The query parameters
	 */
	protected void doRun(
			final IDatastoreView view,
			final TIntSet partitionIds,
			final IPartitionedResultAcceptor acceptor,
			final IMatchingRowsHolder holder,
			final Object[] parameters) {
		// The start is taken before planning, so the reported execution time includes building the
		// plan.
		final long start = System.nanoTime();
		try {
			// The run path reaches here without its own count check, so the parameters are
			// validated before any planning.
			this.parameterMapper.checkNumberParameters(parameters);
			final IExecutionPlanBuilder planBuilder = new SingleThreadExecutionPlanBuilder(
					view,
					holder,
					parameters,
					this.cursorFactory);
			final List<ACompiledTask> tasks = this.plan(view, partitionIds, acceptor, planBuilder);
			if (CompiledQuery.logger.isLoggable(Level.FINE)) {
				CompiledQuery.logger.log(Level.FINE, CompleterUtil.getSummary(tasks));
			}

			// In the synchronous path, tasks execute one by one on the calling thread, in the
			// order the builder returned them.
			for (final ACompiledTask task : tasks) {
				task.execute();
			}
			// A failure in complete is routed to completeExceptionally instead of escaping.
			// Failures in the execute methods of the two task classes below are already caught
			// there.
			try {
				acceptor.complete();
			} catch (final Throwable e) {
				acceptor.completeExceptionally(e);
			}
		} finally {
			// Timing is collected in the finally block, so it is recorded even when planning or a
			// task throws.
			if (!partitionIds.isEmpty()) {
				// Do not log query execution timing if all partitions have been skipped.
				final long epochId = getEpochId(view);
				collectQueryExecutionTiming(epochId, this, start, this.compilationTime, true);
			}
		}
	}

	/**
	 * Returns the epoch ID of the given {@link IDatastoreView view}.
	 *
	 * @param view The datastore view to collect metrics for.
	 *
	 * @return The epoch ID, or -1 if none applies.
	 */
	protected long getEpochId(final IDatastoreView view) {
		// The epoch is read from the first partition only. The result is -1 when the store has no
		// partitions or that partition is not an IStorePartitionVersion.
		final List<? extends IStorePartitionView> partitions = view.getPartitions(this.originating.getStoreName());
		if (partitions.isEmpty()) {
			return -1;
		} else {
			final IStorePartitionView onePartition = partitions.get(0);
			return (onePartition instanceof IStorePartitionVersion)
					? ((IStorePartitionVersion) onePartition).getEpochId()
					: -1;
		}
	}

	/**
	 * Measures a query's execution time and publishes it to the {@link QueryTimingCollector}.
	 *
	 * @param epochId The epoch ID against which the query has been executed.
	 * @param query The query that has been executed.
	 * @param start The start timestamp (in nanoseconds) at which the query execution started.
	 */
	protected static void collectQueryExecutionTiming(
			final long epochId,
			final ICompiledQuery query,
			final long start,
			final long compilationTime,
			final boolean onCurrentThread) {
		// The elapsed time is fixed here and truncated to whole milliseconds, so 1,999,999 ns
		// gives 1 ms. The supplier below only assembles the timing record.
		final long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
		QueryTimingCollector.collectTiming(QueryTimingCollector.QueryCategory.DATASTORE, () -> {
			final DatastoreQueryTiming timing = new DatastoreQueryTiming();
			final IRecordQuery recordQuery = query.getOriginatingQuery();
			final IOuterReferencePolicy outerReferencePolicy = recordQuery.getOuterReferencePolicy();
			timing.setEpochId(epochId);
			timing.setStoreName(recordQuery.getStoreName());
			timing.setFields(recordQuery.getSelectedFields());
			timing.setCondition(recordQuery.getCondition().toString());
			timing.setResultLimit(recordQuery.getLimit());
			timing.setAutoDetectOuterReference(outerReferencePolicy.autoDetectSimple());
			timing.setForcedOuterReferences(outerReferencePolicy.getForcedOuterReferences());
			timing.setOnCurrentThread(onCurrentThread);
			timing.setCompilationTime(compilationTime);
			timing.setExecutionTime(elapsedTime);
			return timing;
		});
	}

	/**
	 * @param compilationTime The time spent building query execution plan
	 */
	public void setCompilationTime(long compilationTime) {
		this.compilationTime = compilationTime;
	}

	@Override
	public ICompletionSync submit(
			final IDatastoreView view,
			final IPartitionedResultAcceptor acceptor,
			final IOptionalEither<Map<String, Object>, Object[]> arguments) {
		// With a null parent the completer is top level. Forking starts it asynchronously, and the
		// caller synchronizes on the returned completer.
		final QueryPartitionTaskCompleter queryCompleter =
				doSubmit(null, view, acceptor, createResultHolder(), arguments);

		// Trigger the start
		queryCompleter.fork();

		return queryCompleter;
	}

	@Override
	public void submit(
			final CountedCompleter<?> completer,
			final IDatastoreView view,
			final IPartitionedResultAcceptor acceptor,
			final IOptionalEither<Map<String, Object>, Object[]> parameters) {
		// We need to increase manually the pending count.
		// The first task will be forked and start to execute as soon a fork point add a task the list of forked tasks.
		// The task is in its final step by calling #compute().
		completer.addToPendingCount(1);
		// This runs the completer on the current thread instead of forking it. It relies on the
		// pending count added above.
		final QueryPartitionTaskCompleter queryCompleter =
				doSubmit(completer, view, acceptor, createResultHolder(), parameters);

		// Execute a delayed step of the main task instead of forking.
		queryCompleter.compute();
	}

	/**
	 * Submits the query to the query mapper.
	 *
	 * @param parent the counted completer that calls this method or null if the task completer should be top level
	 * @param view the view on the datastore
	 * @param acceptor the query results acceptor
	 * @param holder the result holder
	 * @param arguments the query arguments
	 *
	 * @return the query completer to synchronize the reception of the query results
	 */
	protected QueryPartitionTaskCompleter doSubmit(
			CountedCompleter<?> parent,
			IDatastoreView view,
			IPartitionedResultAcceptor acceptor,
			IMatchingRowsHolder holder,
			final IOptionalEither<Map<String, Object>, Object[]> arguments) {

		// Named arguments are turned into the positional array before the count check and
		// partition selection.
		final Object[] parameters = this.toArgumentArray(arguments);
		this.parameterMapper.checkNumberParameters(parameters);
		final TIntSet partitionIds = getQueryPartitions(view, parameters);

		// Timing is wrapped around the acceptor only when some partition will run, which matches
		// the check in doRun. The wrapper's start time is taken here, after partition selection
		// and before planning.
		final IPartitionedResultAcceptor finalAcceptor =
				partitionIds.isEmpty() ? acceptor : new QueryExecutionTimingAcceptor(acceptor, this, getEpochId(view));

		// Main task completer:
		// Tasks directly downstream of the query should complete this completer when finished
		final QueryPartitionTaskCompleter completer = new QueryPartitionTaskCompleter(parent, finalAcceptor);

		// Create execution plan and launch tasks
		final IExecutionPlanBuilder planBuilder = new ExecutionPlanBuilder(
				view,
				holder,
				parameters,
				this.cursorFactory,
				completer);

		final List<ACompiledTask> tasks = this.plan(view, partitionIds, acceptor, planBuilder);

		if (CompiledQuery.logger.isLoggable(Level.FINE)) {
			CompiledQuery.logger.log(
					Level.FINE,
					"Execution plan for " + this.originating + System.lineSeparator() + CompleterUtil.getSummary(tasks));
		}

		// Tasks are submitted, not executed, so this method returns before results arrive.
		// Completion is signalled through the returned completer.
		for (final ACompiledTask task : tasks) {
			task.submit();
		}
		return completer;
	}

	@Override
	public IMatchingRowsHolder createResultHolder() {
		// Each run gets a fresh holder rooted at the plan's root node, so matching rows are never
		// shared between runs.
		return new MatchingRowsHolder(this.plan.getRootNode());
	}

	/**
	 * Generates a query parameters object array from the given arguments.
	 * If they reference parameters by name but the plan references parameters by index a renaming is done.
	 *
	 * @param arguments The query arguments, either references by name or by index
	 * @return the query parameters object array
	 */
	protected Object[] toArgumentArray(final IOptionalEither<Map<String, Object>, Object[]> arguments) {
		// A positional array takes precedence over named arguments. When neither is present,
		// WITHOUT_PARAMETER is used.
		return arguments.right().isEmpty() ? arguments.left().isEmpty()
				? WITHOUT_PARAMETER
				: this.toArgumentArray(arguments.left().get())
				: arguments.right().get();
	}

	/**
	 * Generates the query parameter object array from the given parameters.
	 *
	 * @param parameterByName the query parameters referenced by name
	 * @return the query parameter object array
	 */
	protected Object[] toArgumentArray(final Map<String, Object> parameterByName) {
		// The array order follows the ordinal positions defined by the parameter mapper.
		return this.parameterMapper.toParametersByIndex(parameterByName).toArray();
	}

	@Override
	public void run(
			final IDatastoreView view,
			final IPartitionedResultAcceptor acceptor,
			final IOptionalEither<Map<String, Object>, Object[]> parameters) {
		final Object[] params = this.toArgumentArray(parameters);
		final TIntSet partitionIds = getQueryPartitions(view, params);
		// The parameter count is not checked here. doRun checks it before planning.
		this.doRun(view, partitionIds, acceptor, this.createResultHolder(), params);
	}

	/**
	 * Determines on which partition the query should be run
	 *
	 * @param view the view of the datastore
	 * @param params the parameters of the query
	 * @return the set of partitions the query should be run on
	 */
	protected TIntSet getQueryPartitions(final IDatastoreView view, final Object[] params) {
		final List<? extends IStorePartitionView> startStore = view.getPartitions(this.originating.getStoreName());
		// This set starts with every partition of the store, and the selector narrows it down.
		final TIntSet origin =
				new QIntSet(startStore.stream().mapToInt(IStorePartitionView::getPartitionId).toArray(), -1);
		return this.partitionSelector.getPartitionsToRunOn(origin, params);
	}

	@Override
	public List<String> getParameterNames() {
		return this.parameterMapper.getParameterNames();
	}

	@Override
	public IPartitionSelector getPartitionSelector() {
		return this.partitionSelector;
	}

	@Override
	public IUndictionarizer getUndictionarizer() {
		return this.undictionarizer;
	}

	@Override
	public IQueryResultFormat getQueryResultFormat() {
		return this.queryResultFormat;
	}

	public TIntIntMap getFieldMapping() {
		return this.fieldMapping;
	}

	@Override
	public IPartitioning getPartitioning() {
		return this.partitioning;
	}

	@Override
	public INumaNodeSelector getNumaNodeSelector() {
		return this.numaNodeSelector;
	}

	/** Task that completes an acceptor for a partition that is skipped. */
	public static class EmptyCompletionTask extends ACompiledTask {

		private static final long serialVersionUID = 60000L;

		/** Result acceptor to complete. */
		protected final transient IPartitionedResultAcceptor acceptor;

		/** Optimization to only have one empty cursor created per task. */
		private final transient ICursor emptyCursor;

		/**
		 * Creates the task.
		 *
		 * @param parentCompleter the parent completer
		 * @param cursorFactory the cursor factory
		 * @param partition the partition to run the task on
		 * @param holder the holder of the matching rows
		 * @param acceptor the partitioned result acceptor
		 */
		public EmptyCompletionTask(
				final CancellableCountedCompleter<Void> parentCompleter,
				final ICursorFactory cursorFactory,
				final IStorePartitionView partition,
				final IMatchingRowsHolder holder,
				final IPartitionedResultAcceptor acceptor) {
			super(partition, holder.getRoot(), holder, parentCompleter);
			this.acceptor = acceptor;
			// The empty cursor is created once, at construction, and is the one handed to the
			// acceptor.
			this.emptyCursor = cursorFactory.createEmptyCursor();
		}

		@Override
		public void execute() {
			try {
				// A failure is sent to the acceptor instead of propagating, so the remaining tasks
				// still run.
				this.acceptor.onResult(this.partition.getPartitionId(), this.emptyCursor);
			} catch (final Throwable t) {
				this.acceptor.completeExceptionally(t);
			}
		}

		@Override
		protected void setMatchingRows(final IBitmap rows) {
			// This task never receives matching rows. Any attempt to set them is rejected.
			throw new UnsupportedOperationException(
					"This task is only intended for partition without further work.");
		}

		@Override
		public String toString() {
			return "Completing partition " + this.partition + " without work.";
		}

	}

	/** Task that produces the result of the root node of the execution plan and completes an acceptor. */
	public static class OnResultPartitionTask extends ACompiledTask {

		private static final long serialVersionUID = -6673909118893869164L;

		/** The view of the datastore. */
		protected final IDatastoreView view;

		/** Acceptor that completes on result. */
		protected final IPartitionedResultAcceptor acceptor;

		/** Cursor factory. */
		protected final ICursorFactory cursorFactory;

		/**
		 * Creates the task.
		 *
		 * @param view the view of the datastore
		 * @param cursorFactory the cursor factory
		 * @param parentCompleter the parent completer
		 * @param partition the partition to run the task on
		 * @param holder the holder of the matching rows
		 * @param acceptor the partitioned result acceptor
		 */
		public OnResultPartitionTask(
				final IDatastoreView view,
				final ICursorFactory cursorFactory,
				final CancellableCountedCompleter<Void> parentCompleter,
				final IStorePartitionView partition,
				final IMatchingRowsHolder holder,
				final IPartitionedResultAcceptor acceptor) {
			super(partition, holder.getRoot(), holder, parentCompleter);
			this.view = view;
			this.acceptor = acceptor;
			this.cursorFactory = cursorFactory;
		}

		@Override
		public void execute() {
			final int partitionId = this.partition.getPartitionId();
			final IBitmap rows = this.holder.getRootRows(partitionId);

			try {
				final ICursor cursor = generateCursor(partitionId, rows);
				this.acceptor.onResult(partitionId, cursor);
			} catch (final Throwable e) {
				this.acceptor.completeExceptionally(e);
			}
		}

		/**
		 * Generates the cursor to use over the rows given in parameters.
		 *
		 * @param partitionId the id of the partition
		 * @param rows the rows
		 * @return the cursor to use
		 */
		private ICursor generateCursor(final int partitionId, final IBitmap rows) {
			// The all-rows case is checked first, so a fully matching partition is read as a whole
			// without the bitmap. Only after that does an empty bitmap yield an empty cursor.
			if (this.holder.allRowsMatch(this.node, partitionId)) {
				return this.cursorFactory.createAllRowsCursor(this.view, this.partition.getStoreMetadata().getName(), this.partition.getPartitionId());
			} else if (rows.isEmpty()) {
				return this.cursorFactory.createEmptyCursor();
			} else {
				return this.cursorFactory.createCursor(this.view, this.partition.getStoreMetadata().getName(),
						this.partition.getPartitionId(), rows);
			}
		}

		@Override
		public String toString() {
			return "Create cursor for " + this.partition + ", [factory: " + this.cursorFactory + "]";
		}

	}

	/**
	 * Partitioned result acceptor that filter for a given partition id.
	 *
	 */
	protected static class SinglePartitionCursorAcceptor implements IPartitionedResultAcceptor {
		/** The gathered cursor. */
		private ICursor cursor;

		/** The partition which is awaited. */
		private final int partitionId;

		/** @return the cursor for the partition */
		public ICursor getResult() {
			return this.cursor;
		}

		@Override
		public void onResult(final int partitionId, final ICursor resultCursor) {
			// Results for other partitions are ignored, and the stored cursor stays unchanged.
			if (partitionId != this.partitionId) {
				return;
			}
			this.cursor = resultCursor;
		}

		/**
		 * Nothing to do here, because the result is read through getResult once the run returns.
		 */
		@Override
		public void complete() {
			// NOOP
		}

		@Override
		public void completeExceptionally(final Throwable ex) {
			// The failure is not stored. It is thrown to whoever signalled it.
			throw new IxdaRoRuntimeException(ex);
		}

		/**
		 * Constructor.
		 *
		 * @param partitionId the partition id.
		 */
		public SinglePartitionCursorAcceptor(final int partitionId) {
			this.partitionId = partitionId;
		}
	}

	/**
	 * {@link IPartitionedResultAcceptor} used to measure the execution time of a query.
	 */
	protected static class QueryExecutionTimingAcceptor implements IPartitionedResultAcceptor {

		/** The parent query result acceptor. */
		protected final IPartitionedResultAcceptor parent;

		/** The query start timestamp, in nanoseconds. */
		protected final long startTime;

		/** The executed query. */
		protected final CompiledQuery query;

		/** The epoch ID of the executed query, or -1 if none applies. */
		protected final long epochId;

		public QueryExecutionTimingAcceptor(
				final IPartitionedResultAcceptor parent,
				final CompiledQuery query,
				final long epochId) {
			this.parent = parent;
			this.query = query;
			// The clock starts when the wrapper is built, not when the first task runs.
			this.startTime = System.nanoTime();
			this.epochId = epochId;
		}

		/**
		 * Results are not forwarded to the parent through this wrapper. Only complete and
		 * completeExceptionally reach it.
		 */
		@Override
		public void onResult(int partitionId, ICursor result) {
			// no-op
		}

		@Override
		public void complete() {
			// The parent may be null. On both the normal and the failing path, timing is collected
			// after the parent is notified, with onCurrentThread set to false.
			if (parent != null) {
				parent.complete();
			}
			collectQueryExecutionTiming(this.epochId, this.query, this.startTime, query.compilationTime, false);
		}

		@Override
		public void completeExceptionally(Throwable ex) {
			if (parent != null) {
				parent.completeExceptionally(ex);
			}
			collectQueryExecutionTiming(this.epochId, this.query, this.startTime, query.compilationTime, false);
		}
	}

	/**
	 * Result processor that takes a dictionarized cursor and rebuilds a cursor with boxed values out of it.
	 *
	 */
	protected static class Undictionarizer implements IUndictionarizer {

		/** Provider of the dictionaries for instances of columns. */
		protected final IDictionaryProvider dictionaries;

		/** Format of the dictionarized cursors to produce. */
		protected final IRecordFormat dictionarizedFormat;

		/**
		 * Constructor.
		 *
		 * @param dictionarizedFormat The record format that describes the {@link ICursor cursors} that will be given to
		 *          {@link #undictionarize}.
		 * @param dictionaries The provider of the dictionaries to use for each of the field of the format.
		 */
		public Undictionarizer(final IRecordFormat dictionarizedFormat, final IDictionaryProvider dictionaries) {
			this.dictionaries = dictionaries;
			this.dictionarizedFormat = dictionarizedFormat;
		}

		@Override
		public ICursor undictionarize(final ICursor dictionarizedCursor) {
			// A cursor with a null record format is accepted without a format check.
			if (dictionarizedCursor.getRecordFormat() != null
					&& !dictionarizedCursor.getRecordFormat().equals(this.dictionarizedFormat)) {
				throw new IllegalArgumentException("The dictionarized cursor has a different format than what the"
						+ " undictionarizer can handle. Dictionarized cursor format: "
						+ dictionarizedCursor.getRecordFormat() + ", Can handle: " + this.dictionarizedFormat);
			}
			// Values are looked up in the dictionaries given at construction, one dictionary per
			// field of the format.
			return new DictionarizedToPlainCursorAdapter(dictionarizedCursor, this.dictionaries);
		}
	}
}
