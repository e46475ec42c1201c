package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilterUtil;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.DatabasePrefetchRequest;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IJoinMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IDatabaseRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IInternalActivePivotAggreggatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesRetrievalDefinition;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Collectors;

/**
 *
 * Applies analysis aggregation procedures on child results (prefetched from underlying or
 * external data provider in another {@link APrimitiveAggregatesRetrieval}).
 *
 * Measures requested and measures needed for the procedures are merged in order to
 * call the underlying retrieval. The child retrieval delivers measures needed by the
 * procedures in the analysis hierarchies. This class then calls the procedures to
 * compute the measures at the coordinates in the analysis hierarchies, and then
 * projects the result on the requested measures.
 */
public class PrimitiveAnalysisAggregationRetrieval extends APrimitiveAggregatesRetrieval {

	private static final long serialVersionUID = 51100L;

	/** Pivot underlying descriptions **/
	protected final IHierarchicalMapping hierarchicalMapping;

	/** Analysis aggregation Procedures, in proper order **/
	protected final Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures;

	/** Join measures requested by the query */
	protected final Set<IJoinMeasure<?, ?>> joinMeasures;

	/** Maps each external prefetch request to the procedures and data names using it */
	protected final Map<DatabasePrefetchRequest, Map<IAnalysisAggregationProcedure<?>, Set<String>>> prefetchMapping;

	/**
	 * Prefetch location can be wider than the query location to avoid multiple
	 * external prefetches
	 */
	protected final IScopeLocation prefetchLocation;

	/**
	 * Elapsed time spent running the procedures
	 */
	protected long elapsedAggregationProcedureTime;

	/**
	 *
	 * Constructor
	 *
	 * @param parent parent plan node
	 * @param executionPlan execution plan
	 * @param scopeLocation target query point (may contain null values)
	 * @param prefetchLocation prefetch query point (should not contain null values).
	 *                         Should be wider than the {@code scopeLocation}.
	 * @param partitionId partition identifier of the local plan node
	 * @param hierarchicalMapping pivot description
	 * @param aggregationProcedures Procedures to be applied on the result
	 * @param prefetchMapping External prefetch requests
	 */
	public PrimitiveAnalysisAggregationRetrieval(CancellableCountedCompleter<?> parent,
			IExecutionPlan executionPlan,
			IScopeLocation scopeLocation,
			IScopeLocation prefetchLocation,
			int partitionId,
			IHierarchicalMapping hierarchicalMapping,
			Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
			Map<DatabasePrefetchRequest, Map<IAnalysisAggregationProcedure<?>, Set<String>>> prefetchMapping) {
		super(parent, executionPlan, scopeLocation, partitionId);

		this.hierarchicalMapping = hierarchicalMapping;
		this.aggregationProcedures = aggregationProcedures;

		this.joinMeasures = new HashSet<>();

		this.prefetchMapping = prefetchMapping;

		this.prefetchLocation = prefetchLocation;
	}

	/**
	 * Pre-computes mapping between {@link DatabasePrefetchRequest} and
	 * {@link IAnalysisAggregationProcedure} to avoid redundant computations later
	 *
	 * @param externalRequests
	 *            Map from procedure to (from names in procedure to the prefetch
	 *            required)
	 * @return a map to list the values to be set for each procedure
	 */
	public static Map<DatabasePrefetchRequest, Map<IAnalysisAggregationProcedure<?>, Set<String>>> computePrefetchMapping(
			Map<? extends IAnalysisAggregationProcedure<?>, ? extends Map<String, ? extends DatabasePrefetchRequest>> externalRequests) {
		Map<DatabasePrefetchRequest, Map<IAnalysisAggregationProcedure<?>, Set<String>>> mapping = new HashMap<>();
		for (Map.Entry<? extends IAnalysisAggregationProcedure<?>, ? extends Map<String, ? extends DatabasePrefetchRequest>> entry : externalRequests.entrySet()) {
			final IAnalysisAggregationProcedure<?> proc = entry.getKey();
			for (Map.Entry<String, ? extends DatabasePrefetchRequest> dprEntry : entry.getValue().entrySet()) {
				final String name = dprEntry.getKey();
				final DatabasePrefetchRequest request = dprEntry.getValue();
				// Inverts procedure -> (name -> request) into request -> (procedure -> names). A
				// request shared by several procedures or names gets one entry. For example,
				// P1{a->R, b->R} and P2{c->R} give R -> {P1:{a,b}, P2:{c}}.
				mapping.computeIfAbsent(request, key -> new HashMap<>())
						.computeIfAbsent(proc, key -> new HashSet<>())
						.add(name);
			}
		}
		return mapping;
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return hierarchicalMapping;
	}

	/**
	 * Returns the first child that is an IPrimitiveRetrieval, or null when there is none. The
	 * delegating methods below require such a child to be present.
	 */
	protected IPrimitiveRetrieval getUnderlyingRetrieval() {
		for (CancellableCountedCompleter<?> child : this.children) {
			if (child instanceof IPrimitiveRetrieval) {
				return (IPrimitiveRetrieval) child;
			}
		}
		return null;
	}

	/**
	 * Simply delegates the call to the underlying child
	 */
	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		return getUnderlyingRetrieval().getMixedWorkloadPool();
	}

	@Override
	public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
		final Set<IMeasureMember> dependencies = new HashSet<>(this.measures);
		dependencies.addAll(this.joinMeasures);
		this.aggregationProcedures.forEach(aggProc -> dependencies.addAll(aggProc.getRequiredMeasures()));

		// The child is asked at the prefetch location for the union of requested, join and
		// procedure measures. Location and filter are cleansed of analysis hierarchies because the
		// child only knows the underlying data.
		return Collections.singleton(new AggregatesRetrievalDefinition(
				LocationUtil.cleanseLocation(
						this.prefetchLocation,
						this.executionPlan.getHierarchicalMapping(),
						true),
				CubeFilterUtil.cleanseFilterOfAnalysisHierarchies(this.executionPlan.getFilter(), this.executionPlan.getHierarchicalMapping()),
				dependencies)
		);
	}

	/**
	 * Used to compare the single thread running time of procedures
	 *
	 * @return the measured elapsed time on analysis procedures
	 */
	protected long getAggregationProcedureTime() {
		return this.elapsedAggregationProcedureTime;
	}

	@Override
	public Collection<? extends IMeasureMember> getMeasures() {
		final Collection<IMeasureMember> measures = new ArrayList<>(this.joinMeasures);
		measures.addAll(this.measures);
		return measures;
	}

	@Override
	public boolean addMeasures(Collection<? extends IMeasureMember> measures) {
		boolean changed = false;
		for (IMeasureMember measure : measures) {
			// Join measures are kept apart from this.measures so they can be passed to the join
			// and singled out in filterChildResult.
			if (measure instanceof IJoinMeasure) {
				IJoinMeasure<?, ?> joinMeasure = (IJoinMeasure<?, ?>) measure;
				changed |= this.joinMeasures.add(joinMeasure);
			} else {
				changed |= this.measures.add(measure);
			}
		}
		return changed;
	}

	@Override
	public void clearMeasures() {
		super.clearMeasures();
		this.joinMeasures.clear();

		// Clearing also reaches the child so that it does not keep fetching measures this node no
		// longer asks for.
		getUnderlyingRetrieval().clearMeasures();
	}

	@Override
	protected void computeSafely() throws Throwable {
		// Nothing to compute here. It is done afterwards when the result is asked.
	}

	@Override
	protected void completeResult(CountedCompleter<?> caller) throws Throwable {
		startElapsedTimer();

		// Initial fork-joined result
		final IInternalAggregatesRetrievalResult childResult = getUnderlyingRetrieval().getFullResult();

		// Nothing to compute on a missing or empty child result
		if (childResult != null && !childResult.isEmpty()) {
			IInternalAggregatesRetrievalResult computedResult = computeResult(childResult);
			setRawResult(computedResult);
		} else {
			setRawResult(getEmptyResult());
		}
	}

	/**
	 * (Sub)classes redefine it to add computations on the underlying result
	 *
	 * In this implementation, applies analysis hierarchies procedure on the data fetched from the underlying
	 * {@link IPrimitiveRetrieval retrieval} and from external prefetches.
	 *
	 * @param underlyingResult raw result from the internal {@link IPrimitiveRetrieval underlying provider}
	 *
	 */
	protected IInternalAggregatesRetrievalResult computeResult(IInternalAggregatesRetrievalResult underlyingResult) {
		final IInternalActivePivotAggreggatesRetriever retriever = this.executionPlan.getRetriever();

		// The snapshot is restored in the finally block below. The filter is put into the pivot
		// context so the procedures see it while they run.
		final IContextSnapshot oldContext = retriever.ensureContext();
		CubeFilter.setInContext(retriever.getActivePivot().getContext(), getFilter());

		// Restrict to required measures for procedures and the query buffered in the result
		// The child retrieval might return more measures than required
		IInternalAggregatesRetrievalResult filteredChildResult = filterChildResult(underlyingResult);

		try {
			// With no procedures there is nothing to join, so the child result is only expanded
			// onto the query location, and the procedure timer keeps its previous value.
			if (this.aggregationProcedures.isEmpty()) {
				return expandResult(filteredChildResult);
			}

			// Prefetches has been done, apply analysis procedures on the result from the
			// underlying measure
			// then reduce the result to only project requested measures
			final long start = System.nanoTime();
			IInternalAggregatesRetrievalResult result = joinAndReduceChildResult(filteredChildResult)
					.restrictToMeasures(getMeasures());
			this.elapsedAggregationProcedureTime = System.nanoTime() - start;
			return result;
		} finally {
			retriever.restoreContext(oldContext);
		}
	}

	protected IInternalAggregatesRetrievalResult filterChildResult(IInternalAggregatesRetrievalResult childResult) {
		final Set<IMeasureMember> measures = new HashSet<>(getMeasures());
		measures.addAll(getAggregationProceduresMeasures());

		// If only join measures are requested, the child result is not projected on them
		if (measures.size() == this.joinMeasures.size()) {
			// discards all measures and keep only count
			final Set<String> underlyingMeasures = childResult.getMeasures();
			// Keeping only the count keeps the child's points without carrying its other values.
			// Without a count measure, the child result is returned unchanged.
			if (underlyingMeasures != null && underlyingMeasures.contains("contributors.COUNT")) {
				return childResult.restrictToMeasures("contributors.COUNT");
			}
			return childResult;
		} else {
			// project on the requested measures
			return childResult.restrictToMeasures(measures);
		}

	}

	protected Collection<IMeasureMember> getAggregationProceduresMeasures() {
		return this.aggregationProcedures.stream().flatMap(p -> p.getRequiredMeasures().stream())
				.collect(Collectors.toSet());
	}

	/**
	 * Expands the given result onto the cleansed query location for the hierarchies of the pivot.
	 * @param underlyingResult the child result
	 * @return the copy of the expanded result, or an empty result if nothing could be expanded
	 */
	protected IInternalAggregatesRetrievalResult expandResult(IInternalAggregatesRetrievalResult underlyingResult) {
		final List<? extends IHierarchy> contextHierarchies = this.executionPlan.getRetriever().getActivePivot().getHierarchies();

		final IIterableAggregatesRetrievalResult expandedResult = underlyingResult.expandResult(contextHierarchies, this.location.getCleansedLocation(),
				getFilter());

		// A null expansion becomes an empty result. Otherwise the expansion is copied into a point
		// list.
		return null == expandedResult
			? getEmptyResult()
			: PointListRetrievalResult.copy(expandedResult);
	}

	/**
	 * Joins the child result with the procedures, and reduces it when needed.
	 */
	protected IInternalAggregatesRetrievalResult joinAndReduceChildResult(IInternalAggregatesRetrievalResult underlyingResult) {
		final Map<IAnalysisAggregationProcedure<?>, Map<String, IDatabaseRetrievalResult>> externalResultsMap = mapExternalResults();
		// For each procedure, fetch needed external data (this is the map getting the results given names)
		final IAnalysisAggregationProcedure<?>[] procedures = new IAnalysisAggregationProcedure<?>[this.aggregationProcedures.size()];
		@SuppressWarnings("unchecked")
		final Map<String, IDatabaseRetrievalResult>[] externalResults = new Map[this.aggregationProcedures.size()];
		int i = 0;
		for (IAnalysisAggregationProcedure<?> procedure : this.aggregationProcedures) {
			procedures[i] = procedure;
			// procedures[i] and externalResults[i] are parallel arrays in the iteration order of
			// aggregationProcedures. A procedure without external data gets an empty map, never
			// null.
			externalResults[i] = externalResultsMap.getOrDefault(procedure, Collections.emptyMap());
			i++;
		}

		final IHierarchicalMapping hierarchicalMapping = this.location.getHierarchicalMapping();
		final TIntList handledHierarchies = new TIntArrayList();
		// Collect the hierarchies handled by the procedures
		for (IAnalysisAggregationProcedure<?> procedure : this.aggregationProcedures) {
			for (IHierarchy hierarchy : procedure.getHandledHierarchies()) {
				// The ordinal minus one is the same index space as getHierarchyIndex(...) - 1 and
				// as the hierarchy indexes given to cleanseLocation.
				handledHierarchies.add(hierarchy.getOrdinal() - 1);
			}
		}

		// Check whether some queried hierarchies are not handled by any procedure
		final boolean hasNonProcHierarchies = operatesOnHierarchiesWithoutProcedure(hierarchicalMapping, handledHierarchies);

		// A queried analysis hierarchy with no procedure cannot be joined directly. The join runs
		// on a location where only the handled hierarchies keep their coordinates, and the result
		// is then expanded onto the full query location.
		if (hasNonProcHierarchies) {
			final ILocation partialCleansed = LocationUtil
					.cleanseLocation(this.location.getCleansedLocation(), hierarchicalMapping, true, handledHierarchies.toArray());

			final IScopeLocation joinScope = new ScopeLocation(partialCleansed, partialCleansed, hierarchicalMapping);
			Object fence = ActiveCollector.acquireFastFence();
			final IInternalAggregatesRetrievalResult joinedPartialResult;
			try {
				joinedPartialResult = joinAndReduceIfNeeded(
						underlyingResult,
						joinScope,
						procedures, externalResults);
			} finally {
				// Released in finally so the fence is never left held when the join throws.
				ActiveCollector.releaseFastFence(fence);
			}

			return expandResult(joinedPartialResult);
		} else {
			return joinAndReduceIfNeeded(underlyingResult,
					this.location,
					procedures, externalResults);
		}
	}

	protected IInternalAggregatesRetrievalResult joinAndReduceIfNeeded(IInternalAggregatesRetrievalResult underlyingResult,
			IScopeLocation joinTargetScope,
			IAnalysisAggregationProcedure<?>[] procedures,
			Map<String, IDatabaseRetrievalResult>[] externalResults) {

		// Without extra analysis ranges in the prefetch location, the join targets the scope
		// directly. Otherwise it runs on the wider cleansed prefetch location and is then reduced
		// to the target.
		if (!isReductionRequired(joinTargetScope)) {
			return underlyingResult.join(
					joinTargetScope,
					this.prefetchLocation,
					getFilter(),
					this.executionPlan.getRetriever().getActivePivot(),
					procedures,
					externalResults,
					this.joinMeasures);
		}
		// Join on the cleansed prefetch location, then reduce to the target scope
		else {
			final IInternalAggregatesRetrievalResult joined = underlyingResult.join(
					getCleansedPrefetchLocation(procedures),
					this.prefetchLocation,
					getFilter(),
					this.executionPlan.getRetriever().getActivePivot(),
					procedures,
					externalResults,
					this.joinMeasures);
			// The reduction aggregates the extra prefetch ranges away and keeps only
			// getMeasures().
			return joined.reducePrimitiveMeasures(joinTargetScope, getMeasures());
		}
	}

	/**
	 * Range coordinates are cleansed only on hierarchies that no procedure handles. Hierarchies
	 * without range coordinates and procedure hierarchies are listed as not to be cleansed, and an
	 * index may appear in both lists.
	 */
	private IScopeLocation getCleansedPrefetchLocation(IAnalysisAggregationProcedure<?>[] procedures) {
		final Set<Integer> rangeHierarchyIndexes = new HashSet<>();
		for (int c : this.prefetchLocation.getRangeCoordinates()) {
			final int i = this.hierarchicalMapping.getHierarchyIndex(c) - 1;
			rangeHierarchyIndexes.add(i);
		}
		final int[] hierarchiesWithNoRangeCoordinates = this.hierarchicalMapping.getHierarchies()
				.stream()
				.filter(h -> !HierarchiesUtil.isMeasureHierarchy(h))
				.mapToInt(h -> h.getOrdinal() - 1)
				.filter(hierarchyIdx -> !rangeHierarchyIndexes.contains(hierarchyIdx))
				.toArray();

		final int[] procHierarchiesIndex = Arrays.stream(procedures)
				.flatMap(p -> p.getHandledHierarchies().stream())
				.mapToInt(h -> h.getOrdinal() - 1)
				.distinct()
				.toArray();

		final int[] hierarchiesToNotCleanse = new int[hierarchiesWithNoRangeCoordinates.length + procHierarchiesIndex.length];
		System.arraycopy(hierarchiesWithNoRangeCoordinates, 0, hierarchiesToNotCleanse, 0, hierarchiesWithNoRangeCoordinates.length);
		System.arraycopy(procHierarchiesIndex, 0, hierarchiesToNotCleanse, hierarchiesWithNoRangeCoordinates.length, procHierarchiesIndex.length);

		return new ScopeLocation(this.prefetchLocation,
				LocationUtil.cleanseLocation(this.prefetchLocation, this.hierarchicalMapping, true, hierarchiesToNotCleanse),
				this.hierarchicalMapping);
	}

	/**
	 * @return <code>true</code> if the prefetch location has range coordinates beyond the standard
	 * coordinates that the target location does not have, so that the joined result must be reduced.
	 */
	protected boolean isReductionRequired(IScopeLocation joinTargetScope) {
		final int[] targetRanges = this.location.getRangeCoordinates();
		final int[] prefetchRanges = this.prefetchLocation.getRangeCoordinates();

		// The target must not have a range coordinate that the prefetch location lacks, because
		// the child data would not cover it.
		if (!QfsArrays.containsAll(prefetchRanges, targetRanges)) {
			// The prefetch location is expected to be wider than the target location
			throw new IxdaRoRuntimeException("The queried location contains more range Coordinates than the current prefetch location. This should never happen.");
		}

		// Extra prefetch ranges matter only on analysis coordinates, those at or beyond
		// getStandardCoordinateCount(). For example, with 5 standard coordinates, target ranges
		// {2} and prefetch ranges {2, 7} need a reduction, while prefetch ranges {2, 4} do not.
		if (!QfsArrays.containsAll(targetRanges, prefetchRanges)) {
			final IHierarchicalMapping hierMapping = joinTargetScope.getHierarchicalMapping();
			for (int prefetchRange : prefetchRanges) {
				if (!QfsArrays.contains(targetRanges, prefetchRange) && prefetchRange >= hierMapping.getStandardCoordinateCount()) {
					return true;
				}
			}
		}
		return false;
	}

	protected boolean operatesOnHierarchiesWithoutProcedure(IHierarchicalMapping hierarchicalMapping, TIntList handledHierarchies) {
		// Only analysis coordinates are scanned. A non-negative getRangeCoordIndex means the query
		// location holds a range on that coordinate.
		for (int coordinate = hierarchicalMapping.getStandardCoordinateCount(), end = hierarchicalMapping.getCoordinateCount(); coordinate < end; coordinate++) {
			final int hierarchyIndex = hierarchicalMapping.getHierarchyIndex(coordinate) - 1;
			// Check the coordinate is operated on and not already joined by a procedure
			if (!handledHierarchies.contains(hierarchyIndex) && this.location.getRangeCoordIndex(coordinate) >= 0) {
				return true;
			}
		}
		return false;
	}

	// Maps every procedure to a map `dataName -> prefetch result`
	protected Map<IAnalysisAggregationProcedure<?>, Map<String, IDatabaseRetrievalResult>> mapExternalResults() {
		final Map<IAnalysisAggregationProcedure<?>, Map<String, IDatabaseRetrievalResult>> externalResults = new HashMap<>();
		for (CancellableCountedCompleter<?> child : this.children) {
			if (child instanceof ExternalDatabaseRetrieval) {
				ExternalDatabaseRetrieval retrieval = (ExternalDatabaseRetrieval) child;
				IDatabaseRetrievalResult result = retrieval.getRawResult();

				// Every ExternalDatabaseRetrieval child's request must be a key of
				// prefetchMapping. The same result object is stored under every name that uses the
				// request.
				for (Map.Entry<IAnalysisAggregationProcedure<?>, Set<String>> entry : this.prefetchMapping.get(retrieval.getRequest())
						.entrySet()) {
					final IAnalysisAggregationProcedure<?> proc = entry.getKey();
					for (String name : entry.getValue()) {
						externalResults.computeIfAbsent(proc, k -> new HashMap<>()).put(name, result);
					}
				}
			}
		}
		return externalResults;
	}

	@Override
	public void tryComplete(IInternalAggregatesRetrievalResult result) {
		// This class has an underlying retrieval as a child
		throw new UnsupportedOperationException("Should not be called, as it has an underlying");
	}
}
