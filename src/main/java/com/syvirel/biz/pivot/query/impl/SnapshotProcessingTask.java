package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.database.api.IDatabaseVersion;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.impl.FastLogicalQFSBitmap;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.impl.CompleterChain;
import com.selsaren.util.impl.QfsConcurrency;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.impl.LocationSet;
import com.syvirel.biz.pivot.query.IImpactComputationTask;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandler;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IImpact;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesEntry;
import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.biz.pivot.query.aggregates.impl.Impact;
import com.syvirel.biz.pivot.query.aggregates.impl.NotificationTaskCreator;
import com.syvirel.biz.pivot.query.monitoring.impl.ContextGroupMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.ContextNodeStatistics;
import com.syvirel.biz.pivot.query.monitoring.impl.ContinuousQueryNodeMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.CrossedContextContinuousHandlerMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.HandlerNodeMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.HandlerNodeStatistics;

import gnu.trove.TIntCollection;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountedCompleter;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task processing a stream event on a context node snapshot. It computes the impacts of the event,
 * then either notifies the impacted continuous queries (push disabled) or plans the retrievals
 * needed to recompute them (push enabled).
 * 
 * @param <EventT> The type of events that the snapshot expects.
 */
public class SnapshotProcessingTask<EventT> extends ContextualCancellableCountedCompleter<Void> {

	private static final long serialVersionUID = 60002L;

	/** Class Logger */
	private final static Logger LOGGER = Logger.getLogger(SnapshotProcessingTask.class.getName());

	/** The pivot version */
	protected final transient IActivePivotVersion pivotVersion;
	protected final ContextNode<EventT>.Snapshot snapshot;
	protected final EventT event;
	protected final long eventId;
	protected final IDatabaseVersion databaseVersion;
	protected final long parentQueryId;
	protected int queriesTimeLimit;
	protected AAggregatesContinuousQueryEngine.ContinuousAggregatesRetriever sharedMeasuresRetriever;
	/**
	 * Cache of the retrievers computing the measures of the registered queries that have their own measures provider.
	 */
	protected final Map<IRegisteredGetAggregatesContinuousQuery, AAggregatesContinuousQueryEngine.ContinuousAggregatesRetriever> querySpecificRetrievers = new HashMap<>();
	protected long startTime;
	/** The index of an AggrEntry in the current snapshot  -> its associated impact */
	protected final TIntObjectHashMap<IImpact> entry2Impact = new TIntObjectHashMap<>();
	protected final ConcurrentLinkedQueue<NotificationTaskCreator<EventT>> results;
	
	/** Flag indicating if the task was able of finished its work. */
	protected volatile boolean hasCompletedWork = false;
	/** Set while notification tasks are created ahead of the recomputation tasks, which record the event statistics. */
	protected transient boolean eventStatsDeferred = false;
	/** The list of impacts task in progress. */
	protected Map<IImpactComputationTask, TIntCollection> impactTasks;
	/** Saving the captured context. */
	protected IContextSnapshot taskContext;
	
	protected SnapshotProcessingTask(final CountedCompleter<?> parent, final ConcurrentLinkedQueue<NotificationTaskCreator<EventT>> results, IActivePivotVersion pivotVersion, ContextNode<EventT>.Snapshot snapshot, EventT event, long eventId, IDatabaseVersion databaseVersion, long parentQueryId) {
		super(parent, pivotVersion.getContext(), snapshot.getContext());
		this.results = results;
		this.pivotVersion = pivotVersion;
		this.snapshot = snapshot;
		this.event = event;
		this.eventId = eventId;
		this.databaseVersion = databaseVersion;
		this.parentQueryId = parentQueryId;
	}
	
	@Override
	protected void setContext() {
		super.setContext();
		IQueriesTimeLimit qtl = this.contextToSet.getShared(IQueriesTimeLimit.class);
		// Falls back to a 30-second limit when the context shares no IQueriesTimeLimit; the value
		// is later passed to every impact computation task.
		this.queriesTimeLimit = qtl == null ? IQueriesTimeLimit.DEFAULT : qtl.getTimeLimitInSeconds();
		this.contextToSet.restrictToLocalAccess();
		// Each task gets its own query cache, keyed on the pivot epoch, the database version of
		// the event and the parent query id, so the retrievals planned for this event share it.
		this.contextToSet.set(IQueryCache.class, IQueryCache.create(pivotVersion.getEpochId(), databaseVersion, parentQueryId));
	}

	@Override
	protected void computeSafely() throws Throwable {
		startTime = System.nanoTime();
		// Must be created before any notification task: createNotificationTasks, describe and
		// planRetrievals all read this retriever.
		this.sharedMeasuresRetriever = new AAggregatesContinuousQueryEngine.ContinuousAggregatesRetriever(pivotVersion.getMeasuresProvider(), pivotVersion, snapshot.getContext(), event);
		final IContext ctx = pivotVersion.getContext();
		// Get the context in which to compute.
		this.taskContext = ctx != null ? ctx.getAllUser() :  null;
		// The captured user context is applied only around impact task creation and is restored in
		// the finally block, so the worker thread keeps its previous context. It is kept in
		// taskContext for the follow-up tasks.
		final IContextSnapshot previousContext = ctx != null ? ctx.apply(this.taskContext) : null;
		Map<IImpactComputationTask, TIntCollection> tasks;
		try {
			// Create an async task per handler, responsible to compute the impacts of the handler on its required snapshot locations.
			tasks = this.computeImpactTasks();
		} finally {
			if (ctx != null) {
				ctx.restore(previousContext);
			}
		}
		// Assume that the task has completed when reaching this point. Compute only guarantees that
		// everything started correctly but does not promise to fully complete the computation.
		this.impactTasks = tasks;
	}

	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		// Now that the impacts have been computed, update statistics.
		this.hasCompletedWork = true;
		// A failure while gathering statistics is only logged, so notifications and recomputations
		// still start.
		try {
			this.computeImpactStatistics();
		} catch (final Exception e) {
			LOGGER.log(Level.WARNING, "An issue happened when computing the impact statistics for event " + event, e);
		}
		final IContext contextToConfigure = pivotVersion.getContext();
		// Retrieve the saved context to use when submitting the new tasks.
		final IContextSnapshot targetContext = this.taskContext;

		// Separate the queries of push == true and push == false
		final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> queriesToNotify = new HashMap<>();
		final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> queriesToRecompute = new HashMap<>();
		// Every indexed query goes to exactly one of the two maps, depending on its push flag.
		this.snapshot.getQueriesIndexation().forEach((query, index) -> {
			if(query.getContinuousQuery().isPushEnabled()) {
				queriesToRecompute.put(query, index);
			} else {
				queriesToNotify.put(query, index);
			}
		});
		final Collection<CountedCompleter<?>> tasks = new ArrayList<>();
		// For the queries that have a push == false, we compute notifications for each impacted entry
		if(!queriesToNotify.isEmpty()) {
			// Compute for each aggr entry the list of queries to notify and create appropriate notification tasks
			this.eventStatsDeferred = !queriesToRecompute.isEmpty();
			final Collection<CountedCompleter<?>> notifTasks;
			try {
				notifTasks = this.createQueryNotificationTasks(this.getCompleter(), queriesToNotify, this.impactTasks);
			} finally {
				this.eventStatsDeferred = false;
			}
			tasks.addAll(notifTasks);
		}
		// For the queries that have a push == true, we plan the retrievals needed to recompute the queries and start the process.
		if(!queriesToRecompute.isEmpty()) {
			// The union of the entries of all push-enabled queries. Entries outside it are neither
			// prefetched nor put in entry2Impact.
			final IBitmap selectedImpacts = this.computeGlobalImpactSelection(queriesToRecompute.values());
			// andThen() orders the steps: result tasks are created only after planning and
			// executing the retrievals, since they rely on entry2Impact and the planned
			// retrievals.
			final CancellableCountedCompleterWithChildren<?> chain = CompleterChain.from(this.getCompleter())
					.execute(completer -> {
						// Restore the captured context before planning the retrievals.
						final IContextSnapshot previousContext = contextToConfigure != null ? contextToConfigure.apply(targetContext) : null;
						try {
							this.planRetrievals(completer, selectedImpacts);
						} finally {
							if (contextToConfigure != null) {
								contextToConfigure.restore(previousContext);
							}
						}
						// This step adds no tasks of its own; the retrieval tasks are attached to
						// completer by executeAllPlanned.
						return Collections.<CountedCompleter<?>>emptyList();
					})
					.andThen().execute(completer -> {
						return this.createCellSetNotifications(completer, queriesToRecompute);
					})
					.buildChain();
			tasks.add(chain);
		}

		// We declare the tasks found above as children of this.task and launch them.
		tasks.forEach(t -> CancellableCountedCompleterWithChildren.addChild(this.getCompleter(), t));
		// Every task is attached as a child before any of them is forked.
		QfsConcurrency.smartForkAll(tasks);
	}

	/**
	 * @return the impact computation task of each handler, with the aggregate entries it covers
	 */
	public Map<IImpactComputationTask, TIntCollection> computeImpactTasks() {
		// One impact task per handler, mapped to the aggregate entry indexes that handler covers.
		final Map<IImpactComputationTask, TIntCollection> impactTasks = new HashMap<>();
		final ContextNode<EventT>.Snapshot snapshot = this.snapshot;

		// Compute for each handler, which aggregate entries should be processed. This preliminary step allows
		// to limit the size of the set of locations that each handler will receive for synchronous processing.
		for(final Map.Entry<IAggregatesContinuousHandlerInfo, TIntCollection> handlerEntry: snapshot.getHandlersIndexation().entrySet()) {
			final IAggregatesContinuousHandlerInfo handlerInfo = handlerEntry.getKey();
			final IAggregatesContinuousHandler<EventT> handler = SnapshotProcessingTask.getHandler(handlerInfo, this.pivotVersion);
			final TIntCollection handlerAggregateEntries = handlerEntry.getValue();
			// A set, so entries sharing a location send that location to the handler only once.
			final Set<ILocation> locations = new LocationSet();
			handlerAggregateEntries.forEach(row -> {
				final AggregatesEntry entry = snapshot.getEntry(row);
				final ILocation location = entry.getLocation();
				locations.add(location);
				// Returning true keeps the Trove iteration going; false would stop it after this
				// entry.
				return true;
			});
			impactTasks.put(ImpactComputationTask.computeImpactsAsync(this, this.queriesTimeLimit, snapshot, this.pivotVersion, locations, handler, event), handlerAggregateEntries);
		}
		return impactTasks;
	}

	/**
	 * @return the handler registered in the pivot, which has the same type and id as the param info.
	 */
	protected static <E> IAggregatesContinuousHandler<E> getHandler(final IAggregatesContinuousHandlerInfo info, IActivePivotVersion pivot) {
		// Unchecked cast: the event type of the registered handler is not verified here.
		final IAggregatesContinuousHandler<E> handler = (IAggregatesContinuousHandler<E>) pivot.getHandlerRegistry().getHandler(info);
		return handler;
	}

	/**
	 * Plans the retrievals of the selected impacted entries, then executes all the planned retrievals.
	 * 
	 * @param parent the parent of the retrieval tasks
	 * @param selectedImpacts the indexes of the entries to process
	 */
	protected void planRetrievals(final CancellableCountedCompleter<?> parent, final IBitmap selectedImpacts) {
		final ContextNodeStatistics contextStatistics = this.snapshot.getStatistics();
		int numOfImpactComputations = 0;
		long contextNodePlanRetrievalTime = 0;
		for (final Map.Entry<? extends IImpactComputationTask, ? extends TIntCollection> impactEntry : this.impactTasks.entrySet()) {
			final IImpactComputationTask impactComputationTask = impactEntry.getKey();
			final Map<ILocation, IImpact> impacts = impactComputationTask.getResult();
			final IAggregatesContinuousHandlerInfo handlerInfo = impactComputationTask.getHandlerInfo();
			// Per-handler timer. It shadows the startTime field, which keeps the start of the
			// whole event.
			long startTime = System.nanoTime();
			// Counts every impact the handler computed, including those for entries outside
			// selectedImpacts.
			numOfImpactComputations += impacts.size();
			impactEntry.getValue().forEach((entryIdx) -> {
				if(selectedImpacts.get(entryIdx)) {
					final AggregatesEntry aggrEntry = this.snapshot.getEntry(entryIdx);
					final ILocation location = aggrEntry.getLocation();
					final IRegisteredGetAggregatesContinuousQuery registeredQuery = aggrEntry.getRegisteredContinuousQuery();
					final AAggregatesContinuousQueryEngine.ContinuousAggregatesRetriever retriever;
					// Entries without a registered query use the shared retriever. Otherwise one
					// query-specific retriever is built per query and reused for its other
					// entries.
					if(registeredQuery == null) {
						retriever = this.sharedMeasuresRetriever;
					} else {
						// Create/retrieve the query-specific retriever.
						retriever = this.querySpecificRetrievers.computeIfAbsent(registeredQuery, q -> {
							final IMeasuresProvider measuresProvider = this.snapshot.getMeasuresProvider(registeredQuery);
							if(measuresProvider == null) {
								// Should never happen since all registered queries should have declared their measures beforehand
								if(this.snapshot.getQueriesIndexation().containsKey(registeredQuery)) {
									LOGGER.severe("Did not correctly register the measures provider for the given query " + registeredQuery.getContinuousQuery());
								}
								return null;
							}
							return new AAggregatesContinuousQueryEngine.QuerySpecificContinuousAggregatesRetriever(this.sharedMeasuresRetriever, measuresProvider);
						});
					}
					// Entries without a retriever stay out of entry2Impact and are not counted as
					// processed.
					if(retriever != null) {
						final IImpact impact = impacts.get(location);
						// Identity comparison: an empty impact skips the prefetch, but the entry
						// is still recorded in entry2Impact.
						if (impact != Impact.EMPTY_IMPACT) {
							retriever.prefetch(aggrEntry, impact);
						}

						this.entry2Impact.put(entryIdx, impact);
					}
				}
				return true;
			});
			// Timing covers only the selected entries of this handler and is only recorded when
			// statistics are enabled.
			if (contextStatistics.isEnabled()) {
				long duration = System.nanoTime() - startTime;
				contextNodePlanRetrievalTime += duration;
				int contextGroupId = this.snapshot.getContextGroupMonitor().getContextGroupId();
				HandlerNodeMonitor handlerNodeMonitor = snapshot.getHandlerMonitor(handlerInfo);
				HandlerNodeStatistics handlerStatistics = handlerNodeMonitor.getStatistics();
				CrossedContextContinuousHandlerMonitor crossedContextHandlerMonitor = handlerNodeMonitor.getCrossedContextMonitor();
				handlerStatistics.endPlanRetrievalsTimingWithDuration(duration);
				crossedContextHandlerMonitor.onPlanRetrievalsFinished(contextGroupId);
			}
		}
		if (contextStatistics.isEnabled()) {
			contextStatistics.recordPlanRetrievalDuration(contextNodePlanRetrievalTime);
		}

		// Query the measure aggregate provider.
		this.executeAllPlanned(parent);

		// Keep track of stats.
		if (contextStatistics.isEnabled()) {
			// Set after executeAllPlanned, so the processed count is the final size of
			// entry2Impact.
			contextStatistics.setNbOfImpactComputations(numOfImpactComputations);
			contextStatistics.setNbOfEntriesProcessed(this.entry2Impact.size());
		}
	}

	/**
	 * Executes all the retrievals planned on the underlying retriever of {@link #sharedMeasuresRetriever}.
	 * 
	 * @param parent Context for the query tasks
	 */
	protected void executeAllPlanned(final CancellableCountedCompleter<?> parent) {
		// Query-specific retrievers are built on the shared one, so all planned retrievals run
		// through its underlying retriever.
		this.sharedMeasuresRetriever.getUnderlying().executeAllPlanned(parent);
	}
	
	protected IBitmap computeGlobalImpactSelection(final Collection<? extends IBitmap> selections) {
		// The single bitmap is returned as is, not copied, so callers must not modify it. For
		// example, with bitmaps {1,3} and {3,5} the result is {1,3,5}.
		if(selections.size() == 1) {
			// No need to create a union, return the only one available
			return selections.iterator().next();
		} else if(selections.size() == 2) {
			final Iterator<? extends IBitmap> it = selections.iterator();
			return it.next().or(it.next());
		} else {
			final List<IBitmap> list = new ArrayList<>(selections); // Create a list because the interruptibleOr does not yet accept IBitmap collections.
			return FastLogicalQFSBitmap.interruptibleNaiveOr(list);
		}
	}

	/**
	 * Compute the impact statistics.
	 */
	protected void computeImpactStatistics() {
		final ContextNodeStatistics contextStatistics = this.snapshot.getStatistics();
		if (contextStatistics.isEnabled()) {
			final int contextGroupId = this.snapshot.getContextGroupMonitor().getContextGroupId();
			try {
				// Throws when no query is indexed. onRegularCompletion catches this and logs it as
				// a warning.
				for (IImpactComputationTask impactComputationTask : this.impactTasks.keySet()) {
					final IAggregatesContinuousHandlerInfo handlerInfo = impactComputationTask.getHandlerInfo();
					HandlerNodeMonitor handlerNodeMonitor = this.snapshot.getHandlerMonitor(handlerInfo);
					HandlerNodeStatistics handlerStatistics = handlerNodeMonitor.getStatistics();
					contextStatistics.recordComputeImpactsStats(this.event, handlerInfo, handlerStatistics);
					CrossedContextContinuousHandlerMonitor crossedContextHandlerMonitor = handlerNodeMonitor.getCrossedContextMonitor();
					crossedContextHandlerMonitor.onComputeImpactsFinished(contextGroupId);
				}
				// Entry statistics of this event are released in the finally block, even when this
				// throws.
				final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> queriesIndexation = this.snapshot.getQueriesIndexation();
				if (queriesIndexation.isEmpty()) {
					throw new IllegalStateException("Computing aggregates without any associated queries");
				}
				for (Map.Entry<IRegisteredGetAggregatesContinuousQuery, IBitmap> cQueryEntry : queriesIndexation.entrySet()) {
					final IRegisteredGetAggregatesContinuousQuery registeredQuery = cQueryEntry.getKey();
					final IBitmap cQueryEntries = cQueryEntry.getValue();
					// Queries with a null entry bitmap get no statistics, just as they get no
					// notification task.
					if (cQueryEntries != null) {
						final String cQueryName = registeredQuery.getContinuousQuery().getName();
						final ContinuousQueryNodeMonitor continuousQueryMonitor = this.snapshot.getContinuousQueryMonitor(cQueryName);
						contextStatistics.distributeComputeImpactsStatisticsOnContinuousQuery(this.event, cQueryEntries, this.snapshot, continuousQueryMonitor);
					}
				}
			} finally {
				// Release the entry statistics of this event.
				contextStatistics.clearEntryStats(this.event);
			}
		}
	}

	@Override
	public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
		// Ends the event timing begun at startTime so a failed event leaves no pending timing.
		final ContextNodeStatistics contextNodeStatistics = this.snapshot.getStatistics();
		if (contextNodeStatistics.isEnabled()) {
			// remove properly pending query timings
			contextNodeStatistics.endEventTimingWithStartTime(this.startTime);
		}
		return super.onExceptionalCompletion(ex, caller);
	}

	/**
	 * @param parent the parent of the created tasks
	 * @return the tasks computing the updated results of the given queries for this snapshot.
	 */
	protected Collection<CountedCompleter<?>> createCellSetNotifications(final CountedCompleter<?> parent, final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> queries) {
		// The created tasks get parent as completer but still refer to this task for its
		// retrievers and impacts.
		return this.createNotificationTasks(this, queries, (registeredQuery, continuousQueryEntries) -> new QueryResultsProcessingTask<EventT>(parent, this, registeredQuery, continuousQueryEntries));
	}
	
	protected Collection<CountedCompleter<?>> createQueryNotificationTasks(final CountedCompleter<?> parent, final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> queries, final Map<IImpactComputationTask, TIntCollection> impactTasks) {
		// Each notification task also receives the impact task map, to find the impacts of its own
		// entries.
		return this.createNotificationTasks(this, queries, (registeredQuery, continuousQueryEntries) -> new QueryNotificationProcessingTask<EventT>(parent, this, registeredQuery, continuousQueryEntries, impactTasks));
	}
	
	/**
	 * This method type parameter shadows the class EventT.
	 */
	protected <EventT> Collection<CountedCompleter<?>> createNotificationTasks(final SnapshotProcessingTask<EventT> snapshotTask, final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> queries, final NotifcationTaskCreator taskCreator) {
		final Collection<CountedCompleter<?>> tasks = new ArrayList<>();
		try {
			queries.forEach((registeredQuery, continuousQueryEntries) -> {
				// A null bitmap means no task for that query.
				if(continuousQueryEntries != null) {
					final CancellableCountedCompleterWithChildren<?> task = taskCreator.apply(registeredQuery, continuousQueryEntries);
					tasks.add(task);
				}
			});
			return tasks;
		} finally {
			// Statistics are recorded in the finally block, so the event timing ends even if a
			// task creator throws.
			final ContextNodeStatistics contextNodeStat = snapshotTask.snapshot.getStatistics();
			if (contextNodeStat.isEnabled() && !snapshotTask.eventStatsDeferred) {
				// For push-enabled queries this runs after planRetrievals, so the count is the
				// number of retrievals actually planned.
				final int nbRetrievals = snapshotTask.sharedMeasuresRetriever.getUnderlying().getNumPlannedRetrievals();
				contextNodeStat.endEventTimingWithStartTime(snapshotTask.startTime);
				contextNodeStat.setNbOfPlannedRetrievals(nbRetrievals);
				final ContextGroupMonitor contextGroupMonitor = snapshotTask.snapshot.getContextGroupMonitor();
				contextGroupMonitor.onEventProcessed(snapshotTask.snapshot.getStreamType());
			}	
		}
	}
	
	@Override
	public boolean hasCompletedWork() {
		// True once onRegularCompletion has started, even though child tasks may still be running.
		return isDone() || this.hasCompletedWork;
	}
	
	@FunctionalInterface
	protected interface NotifcationTaskCreator extends BiFunction<IRegisteredGetAggregatesContinuousQuery, IBitmap, CancellableCountedCompleterWithChildren<?>> {
	}
	
	@Override
	public void describe(StringBuilder sb, int indent) {
		indent(sb, indent).append("Adding full query plan to the list of pending completers").append(NEWLINE);
		indent(sb, indent).append("========================================================").append(NEWLINE);
		// Appends the plan of the shared retriever's underlying retriever, which also holds
		// retrievals planned by query-specific retrievers.
		sharedMeasuresRetriever.getUnderlying().appendCurrentPlan(sb, indent, true);
		indent(sb, indent).append(NEWLINE);
		indent(sb, indent).append("========================================================").append(NEWLINE);
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
				.append(this.getClass().getSimpleName())
				.append(" [")
				.append("snapshot=")
				.append(this.snapshot)
				.append(", event=")
				.append(this.event)
				.append(", databaseVersion=")
				.append(this.databaseVersion)
				.append(", startTime=")
				.append(this.startTime)
				.append("]")
				.toString();
	}
	
	public IDatabaseVersion getDatabaseVersion() {
		return this.databaseVersion;
	}
}
