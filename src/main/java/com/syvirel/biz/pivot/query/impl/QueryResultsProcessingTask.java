/*
 * Gathers the impacts of the snapshot entries picked by a bitmap for one registered continuous
 * query, turns them into added, removed and full refresh cell sets, and appends a notification
 * creator to the parent task's results. computeSafely drives the work: accumulateResults sorts
 * each impact into nine local collections (delta or full refresh, shared or query specific), then
 * statistics are optionally recorded, then the two build methods call
 * retrieveResultsAndConvertToCellSet to fetch aggregates. All inputs and outputs go through the
 * parent SnapshotProcessingTask: its snapshot, entry2Impact map, retrievers and results list. The
 * hasCompletedWork flag is set once computeSafely has run to its end.
 */
package com.syvirel.biz.pivot.query.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.IFullRefreshCellSet;
import com.syvirel.biz.pivot.cellset.IInternalScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.cellset.impl.FullRefreshCellSet;
import com.syvirel.biz.pivot.cellset.impl.ScopedCellSet;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.impl.LocationSet;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IImpact;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesEntry;
import com.syvirel.biz.pivot.query.aggregates.impl.Impact;
import com.syvirel.biz.pivot.query.aggregates.impl.NegativeCellSet;
import com.syvirel.biz.pivot.query.aggregates.impl.NotificationTaskCreator;
import com.syvirel.biz.pivot.query.monitoring.impl.ContextNodeStatistics;
import com.syvirel.biz.pivot.query.monitoring.impl.ContinuousQueryNodeMonitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Task that gathers the {@link IImpact} of the snapshot entries
 * to prepare delta and full refresh information as well as the real-time statistics associated.
 */
class QueryResultsProcessingTask<E> extends CancellableCountedCompleterWithChildren<Void> {

	private static final long serialVersionUID = 1L;
	/**
	 * Used only to warn when the real-time statistics computation throws, so that the failure does
	 * not stop the notification.
	 */
	private static final Logger LOGGER = Logger.getLogger(QueryResultsProcessingTask.class.getName());

	/** Parent task containing all the needed information */
	protected final SnapshotProcessingTask<E> processingTask;

	/** The registered continuous query whose results are processed */
	protected final IRegisteredGetAggregatesContinuousQuery registeredQuery;
	
	/** Bitmap of the aggregates entries to process. */
	protected IBitmap continuousQueryEntries;
	
	/** Whether this task has completed its work */	
	protected volatile boolean hasCompletedWork=false;


	/**
	 * Each set bit of continuousQueryEntries is a row number, read through
	 * processingTask.snapshot.getEntry and processingTask.entry2Impact.get in accumulateResults;
	 * the completer is passed on to the counted completer parent.
	 */
	public QueryResultsProcessingTask(final CountedCompleter<?> completer,
			final SnapshotProcessingTask<E> processingTask,
			final IRegisteredGetAggregatesContinuousQuery registeredQuery,
			final IBitmap continuousQueryEntries) {
		super(completer);
		this.processingTask = processingTask;
		this.registeredQuery = registeredQuery;
		this.continuousQueryEntries = continuousQueryEntries;
	}

	/**
	 * Accumulates the impacts from the batch: shared and query specific impacts. They are
	 * separated into full refresh and delta & shared and query specific.
	 * <br>Builds the cell sets corresponding to these impacts, computes the statistics and
	 * adds a notification creator to the results.
	 */
	@Override
	protected void computeSafely() {
				// Nine empty accumulators passed as out-parameters to accumulateResults; location
				// sets use LocationSet, and the build methods later merge the shared and query
				// specific halves of each pair.
				final Set<String> accumulatedSharedDeltaMeasures = new HashSet<>();
				final Set<String> accumulatedQueryDeltaMeasures = new HashSet<>();
				final Set<ILocation> accumulatedSharedDeltaLocations = new LocationSet();
				final Set<ILocation> accumulatedQueryDeltaLocations = new LocationSet();
				// Removed point candidates are keyed by measure and gathered only from delta
				// impacts, never from full refresh ones.
				final Map<String, Set<ILocation>> accumulatedDeltaRemovedCandidates = new HashMap<>();
				final Set<String> accumulatedSharedFullRefreshMeasures = new HashSet<>();
				final Set<String> accumulatedQueryFullRefreshMeasures = new HashSet<>();
				final Set<ILocation> accumulatedSharedFullRefreshLocations = new LocationSet();
				final Set<ILocation> accumulatedQueryFullRefreshLocations = new LocationSet();
				
				// When nothing was collected, no statistics, cell sets or notification are
				// produced, but the task is still marked as having completed its work.
				final boolean contributedResult = accumulateResults(accumulatedSharedDeltaMeasures, accumulatedQueryDeltaMeasures,
						accumulatedSharedDeltaLocations, accumulatedQueryDeltaLocations, accumulatedDeltaRemovedCandidates, accumulatedSharedFullRefreshMeasures,
						accumulatedQueryFullRefreshMeasures, accumulatedSharedFullRefreshLocations, accumulatedQueryFullRefreshLocations);
				
				// The same filter, taken from the snapshot context, is used for statistics and for
				// every retrieval, so both see the same scope.
				final ICubeFilter filter = CubeFilter.getFromContext(this.processingTask.snapshot.getContext());
				
				if (contributedResult) {
					final ContextNodeStatistics contextNodeStat = this.processingTask.snapshot.getStatistics();

					// Statistics run only when enabled, and any exception is caught and logged so
					// that the cell sets and the notification are still built.
					if (contextNodeStat.isEnabled()) {
						try {
							// Compute all results statistics
							computeStatistics(accumulatedSharedDeltaMeasures, accumulatedQueryDeltaMeasures,
									accumulatedSharedDeltaLocations, accumulatedQueryDeltaLocations, 
									accumulatedSharedFullRefreshMeasures, accumulatedQueryFullRefreshMeasures,
									accumulatedSharedFullRefreshLocations, accumulatedQueryFullRefreshLocations, filter);
						} catch (Exception e) {
							LOGGER.log(Level.WARNING, "An issue happened when computing the real-time update statistics for event " + this.processingTask.event, e);
						}
					}

					// Checked only when assertions are enabled; nothing else here tests push.
					assert this.registeredQuery.getContinuousQuery().isPushEnabled();
					
					// The added cell set must be built first because the removed cell set is built
					// from it.
					final ICellSet added = buildAddedDeltaCellSet(accumulatedSharedDeltaMeasures, accumulatedQueryDeltaMeasures,
							accumulatedSharedDeltaLocations, accumulatedQueryDeltaLocations, filter);
					// The removed cell set pairs the per-measure removal candidates with the added
					// cell set just built.
					final ICellSet removed = new NegativeCellSet(accumulatedDeltaRemovedCandidates, added);
					final IFullRefreshCellSet refreshed = buildFullRefreshCellSet(accumulatedSharedFullRefreshMeasures, accumulatedQueryFullRefreshMeasures,
							accumulatedSharedFullRefreshLocations, accumulatedQueryFullRefreshLocations, filter);
					
					// One notification creator per contributing task, carrying both versions, the
					// query, its monitor looked up by name, the context, the three cell sets and
					// the event.
					this.processingTask.results.add(new NotificationTaskCreator<>(this.processingTask.pivotVersion, this.processingTask.databaseVersion,
							this.registeredQuery, this.processingTask.snapshot.getContinuousQueryMonitor(this.registeredQuery.getContinuousQuery().getName()), this.processingTask.snapshot.getContext(),
							added, removed, refreshed, this.processingTask.event, this.processingTask.eventId));
				}
				
				// Volatile write after the result has been added, so a thread calling
				// hasCompletedWork sees true only once this task's result is in the shared list.
				this.hasCompletedWork = true;
	}
	
	/**
	 * Builds the cell set for all delta measures and locations from the given arguments
	 * with a {@link ICellSet} containing the shared and query specific delta measures/locations
	 */
	protected ICellSet buildAddedDeltaCellSet(final Set<String> accumulatedSharedDeltaMeasures, 
			final Set<String> accumulatedQueryDeltaMeasures, final Set<ILocation> accumulatedSharedDeltaLocations,
			final Set<ILocation> accumulatedQueryDeltaLocations, final ICubeFilter filter) {
		// Passing false makes the retrieval fill a plain ScopedCellSet rather than a
		// FullRefreshCellSet.
		final IScopedCellSet addedResultCellSet = retrieveResultsAndConvertToCellSet(accumulatedSharedDeltaMeasures, accumulatedQueryDeltaMeasures,
				accumulatedSharedDeltaLocations, accumulatedQueryDeltaLocations, false, filter);
		
		// Union of shared and query measures; with shared {A} and query {B} the partial cell set
		// is cut to {A, B}.
		final Set<String> allDeltaMeasures = new HashSet<>(accumulatedSharedDeltaMeasures);
		allDeltaMeasures.addAll(accumulatedQueryDeltaMeasures);
		
		final Set<ILocation> allDeltaLocations = new HashSet<ILocation>(accumulatedSharedDeltaLocations);
		allDeltaLocations.addAll(accumulatedQueryDeltaLocations);
		
		// Cleanse the locations with the hierarchical mapping
		final Set<ILocation> allDeltaCleansedScopeLocations = allDeltaLocations.stream()
				.map(loc -> LocationUtil.getCleansedLocation(loc, this.processingTask.pivotVersion.getAggregateProviderHolder().getHierarchicalMapping())).collect(Collectors.toSet());
		
		// Restricts the retrieved cells to the cleansed delta scope and to the measures of the
		// union.
		return addedResultCellSet.getPartialCellSet(allDeltaCleansedScopeLocations, allDeltaMeasures);
	}
	
	/**
	 * Builds the cell set for all the full refresh measures and locations from the given arguments
	 * with a {@link ICellSet} containing the shared and query specific full refresh measures/locations
	 */
	protected IFullRefreshCellSet buildFullRefreshCellSet(final Set<String> accumulatedSharedFullRefreshMeasures, 
			final Set<String> accumulatedQueryFullRefreshMeasures, final Set<ILocation> accumulatedSharedFullRefreshLocations, 
			final Set<ILocation> accumulatedQueryFullRefreshLocations, final ICubeFilter filter) {

		// The cast holds because with isFullRefresh true the method constructs a
		// FullRefreshCellSet.
		final FullRefreshCellSet refreshedResultCellSet = (FullRefreshCellSet) retrieveResultsAndConvertToCellSet(accumulatedSharedFullRefreshMeasures, accumulatedQueryFullRefreshMeasures,
				accumulatedSharedFullRefreshLocations, accumulatedQueryFullRefreshLocations, true, filter);
		
		final Set<String> allFullRefreshMeasures = new HashSet<>(accumulatedSharedFullRefreshMeasures);
		allFullRefreshMeasures.addAll(accumulatedQueryFullRefreshMeasures);
		// Cleanse the original scope locations with the hierarchical mapping
		final Set<ILocation> allFullRefreshCleansedScopeLocations = refreshedResultCellSet.getOriginalScopeLocations().stream()
				.map(loc -> LocationUtil.getCleansedLocation(loc, this.processingTask.pivotVersion.getAggregateProviderHolder().getHierarchicalMapping())).collect(Collectors.toSet());
		
		return refreshedResultCellSet.getPartialCellSet(allFullRefreshCleansedScopeLocations, allFullRefreshMeasures);
	}
	
	/**
	 * Reads the delta/full refresh locations and measures and returns a cell set containing those measures
	 */
	protected IScopedCellSet retrieveResultsAndConvertToCellSet(final Set<String> accumulatedSharedMeasures, 
			final Set<String> accumulatedQueryMeasures, final Set<ILocation> sharedLocations, 
			final Set<ILocation> queryLocations, final boolean isFullRefresh, final ICubeFilter filter) {
		// A retrieval runs only when both its measures and its locations are non-empty; otherwise
		// the result stays null and nothing is copied from it.
		IInternalScopedAggregatesRetrievalResult sharedRetrievalResult = null;
		if (!accumulatedSharedMeasures.isEmpty()
				&& !sharedLocations.isEmpty()) {
			sharedRetrievalResult = this.processingTask.sharedMeasuresRetriever
					.getResults(sharedLocations, filter, accumulatedSharedMeasures);
		}

		IInternalScopedAggregatesRetrievalResult queryRetrievalResult = null;
		if (!accumulatedQueryMeasures.isEmpty()
				&& !queryLocations.isEmpty()) {
			// Looks up the retriever registered for this task's query, separate from the retriever
			// shared by all queries.
			queryRetrievalResult = this.processingTask.querySpecificRetrievers.get(this.registeredQuery)
					.getResults(queryLocations, filter, accumulatedQueryMeasures);
		}
		
		
		final IScopedCellSet resultCellSet;

		// The full refresh cell set is given the union of locations and measures at construction,
		// so it holds its scope even when both retrievals are skipped.
		if (isFullRefresh) {
			final Set<String> allMeasures = new HashSet<>(accumulatedSharedMeasures);
			allMeasures.addAll(accumulatedQueryMeasures);
			final Set<ILocation> allLocations = new HashSet<ILocation>(sharedLocations);
			allLocations.addAll(queryLocations);

			resultCellSet = new FullRefreshCellSet(allLocations, allMeasures);
		} else {
			resultCellSet = new ScopedCellSet();
		}
		
		// One procedure copies every internal result into the same cell set, shared results first
		// and query specific results second.
		final IInternalScopedAggregatesRetrievalResult.IForEachInternalResultProcedure copyInCellSetProcedure = result -> result.copyInCellSet(resultCellSet);

		if (sharedRetrievalResult != null) {
			sharedRetrievalResult.forEachInternalResult(copyInCellSetProcedure);
		}

		if (queryRetrievalResult != null) {
			queryRetrievalResult.forEachInternalResult(copyInCellSetProcedure);
		}
		
		return resultCellSet;
	}
	
	/**
	 * Calculate the statistics for the computation of aggregates to update from all 
	 * the given query retrievals. 
	 */
	protected void computeStatistics(final Set<String> accumulatedSharedDeltaMeasures, 
			final Set<String> accumulatedQueryDeltaMeasures, final Set<ILocation> accumulatedSharedDeltaLocations,
			final Set<ILocation> accumulatedQueryDeltaLocations, final Set<String> accumulatedSharedFullRefreshMeasures, 
			final Set<String> accumulatedQueryFullRefreshMeasures, final Set<ILocation> accumulatedSharedFullRefreshLocations,
			final Set<ILocation> accumulatedQueryFullRefreshLocations, final ICubeFilter filter) {

		// Let's collect all shared and query specific retrievals
		final Set<IAggregatesRetrieval> retrievals = new HashSet<>();
		
		// The four retrieval groups mirror the four retrievals done for the cell sets, with the
		// same non-empty guards, and all add into one set so a repeated retrieval is counted once.
		if (!accumulatedSharedDeltaMeasures.isEmpty()
				&& !accumulatedSharedDeltaLocations.isEmpty()) {
			this.processingTask.sharedMeasuresRetriever.getRetrievals(
					accumulatedSharedDeltaLocations, filter, accumulatedSharedDeltaMeasures, retrievals);
		}

		if (!accumulatedQueryDeltaMeasures.isEmpty()
				&& !accumulatedQueryDeltaLocations.isEmpty()) {
			this.processingTask.querySpecificRetrievers.get(this.registeredQuery).getRetrievals(
					accumulatedQueryDeltaLocations, filter, accumulatedQueryDeltaMeasures, retrievals);
		}
		
		if (!accumulatedSharedFullRefreshMeasures.isEmpty()
				&& !accumulatedSharedFullRefreshLocations.isEmpty()) {
			this.processingTask.sharedMeasuresRetriever.getRetrievals(
					accumulatedSharedFullRefreshLocations, filter, accumulatedSharedFullRefreshMeasures, retrievals);
		}

		if (!accumulatedQueryFullRefreshMeasures.isEmpty()
				&& !accumulatedQueryFullRefreshLocations.isEmpty()) {
			this.processingTask.querySpecificRetrievers.get(this.registeredQuery).getRetrievals(
					accumulatedQueryFullRefreshLocations, filter, accumulatedQueryFullRefreshMeasures, retrievals);
		}

		// Looked up by query name and may be null, in which case the duration is computed but not
		// recorded.
		final ContinuousQueryNodeMonitor continuousQueryMonitor = this.processingTask.snapshot.getContinuousQueryMonitor(this.registeredQuery.getContinuousQuery().getName());

		// Gather the retrievals together with their contributing children
		final Set<IAggregatesRetrieval> contributingRetrievals = new HashSet<>();
		// Each retrieval is added with its direct contributing children only, not their
		// descendants; the set ensures a child shared by two retrievals counts once.
		for (final IAggregatesRetrieval retr : retrievals) {
			contributingRetrievals.add(retr);
			contributingRetrievals.addAll(retr.getContributingChildren());
		}
		// The retrievals set is cleared once its contents have been copied into
		// contributingRetrievals and is not read again.
		retrievals.clear();

		// Example: R1 at 10 ms and R2 at 7 ms, both with child C at 5 ms, give 10 + 7 + 5 = 22 ms.
		long duration = 0;

		// Sum the elapsed time of all contributing retrievals
		for (final IAggregatesRetrieval retr : contributingRetrievals) {
			duration += retr.getElapsedTime();
		}


		if (continuousQueryMonitor != null) {
			continuousQueryMonitor.recordQueryEvaluationDuration(this.processingTask.event, duration);
		}

		contributingRetrievals.clear();
	}
	
	/**
	 * Accumulates the impacts into different and separate delta/full refresh,
	 * shared and query specific set of locations/measures/removed point candidates.
	 * 
	 * <br>An impact is added in the shared sets rather than in the query specific sets
	 * when the registered query of its entry is null.
	 * 
	 * @return true if this process has collected at least one delta or full refresh element, false otherwise
	 */
	protected boolean accumulateResults(final Set<String> accumulatedSharedDeltaMeasures, 
			final Set<String> accumulatedQueryDeltaMeasures, final Set<ILocation> accumulatedSharedDeltaLocations,
			final Set<ILocation> accumulatedQueryDeltaLocations, final Map<String, Set<ILocation>> accumulatedDeltaRemovedCandidates,
			final Set<String> accumulatedSharedFullRefreshMeasures, final Set<String> accumulatedQueryFullRefreshMeasures, 
			final Set<ILocation> accumulatedSharedFullRefreshLocations, final Set<ILocation> accumulatedQueryFullRefreshLocations) {
		// For each entry
		this.continuousQueryEntries.forEachBit(new IMatchProcedure() {
			// Called once per set bit of continuousQueryEntries; each call reads the entry and its
			// impact for that row.
			@Override
			public boolean match(final int row) {
				final AggregatesEntry entry = QueryResultsProcessingTask.this.processingTask.snapshot.getEntry(row);
				
				// Pick the impact
				final IImpact impact = QueryResultsProcessingTask.this.processingTask.entry2Impact.get(row);

				// Rows with no impact or with the shared empty impact add nothing to any
				// collection.
				if (impact != null && impact != Impact.EMPTY_IMPACT) {
					// A null registered query on the entry sends the impact to the shared
					// collections, anything else to the query specific ones.
					final IRegisteredGetAggregatesContinuousQuery registeredQuery = entry.getRegisteredContinuousQuery();
					final String measure = entry.getMeasure();
					
					// Full refresh impacts contribute only their measure and original location;
					// their impact set and removed candidates are not read.
					if (impact.isFullRefresh()) {
						if (registeredQuery == null) {
							accumulatedSharedFullRefreshMeasures.add(measure);
							accumulatedSharedFullRefreshLocations.add(impact.getOriginalLocation());
						} else {
							accumulatedQueryFullRefreshMeasures.add(measure);
							accumulatedQueryFullRefreshLocations.add(impact.getOriginalLocation());
						}
					} else {
						if (registeredQuery == null) {
							// A delta impact always adds its measure, even when its impact
							// locations are null, so any delta entry makes this method return
							// true.
							accumulatedSharedDeltaMeasures.add(measure);
						} else {
							accumulatedQueryDeltaMeasures.add(measure);
						}
						
						// Collect the impact locations
						final Set<ILocation> impacts = impact.getImpact();
	
						// Null impact locations are skipped while the measure just added stays
						// recorded.
						if (impacts != null) {
							if (registeredQuery == null) {
								accumulatedSharedDeltaLocations.addAll(impacts);
							} else {
								accumulatedQueryDeltaLocations.addAll(impacts);
							}
						}
						
						// Collect the removed point candidates
						if (impact.getRemovedPointCandidates() != null) {
							// Candidates from shared and query specific entries are merged under
							// the same measure key, with a LocationSet created the first time a
							// measure appears.
							Set<ILocation> candidates = accumulatedDeltaRemovedCandidates.get(measure);
	
							if (candidates == null) {
								candidates = new LocationSet();
								accumulatedDeltaRemovedCandidates.put(measure, candidates);
							}
	
							candidates.addAll(impact.getRemovedPointCandidates());
						}
					}
				}
	
				// Returns true for every row, whatever its impact.
				return true;
			}
		});
		
		// True when any of the eight measure or location sets is non-empty; the removed candidates
		// map is not checked, but a candidate always comes with a delta measure.
		return !accumulatedSharedDeltaMeasures.isEmpty()
				|| !accumulatedSharedDeltaLocations.isEmpty()
				|| !accumulatedQueryDeltaMeasures.isEmpty()
				|| !accumulatedQueryDeltaLocations.isEmpty()
				|| !accumulatedSharedFullRefreshMeasures.isEmpty()
				|| !accumulatedSharedFullRefreshLocations.isEmpty()
				|| !accumulatedQueryFullRefreshMeasures.isEmpty()
				|| !accumulatedQueryFullRefreshLocations.isEmpty();
	}
	
	/**
	 * True once the counted completer reports the task done, or as soon as computeSafely has set
	 * the flag, whichever comes first.
	 */
	@Override
	public boolean hasCompletedWork() {
		return isDone() || hasCompletedWork;
	}
}
