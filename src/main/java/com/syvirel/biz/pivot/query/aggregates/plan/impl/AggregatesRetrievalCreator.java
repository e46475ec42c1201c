package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.axis.DatabasePrefetchRequest;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.postprocessing.ILinearPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Creates AggregatesRetrievals according to an {@link ExecutionPlan}.
 *
 */
public class AggregatesRetrievalCreator {
	/** The plan this creator acts upon */
	protected final ExecutionPlan plan;

	public AggregatesRetrievalCreator(ExecutionPlan plan) {
		this.plan = plan;
	}

	/**
	 * Creates primitive aggregates retrieval subtasks using the parent retrieval subtasks (in which they will contribute) and the
	 * plan of execution.
	 *
	 * @param parents The parent retrievals
	 * @param location The location of the calculation
	 * @param measures The requested measures
	 * @param provider The {@link IGlobalAggregateProviderVersion}
	 * @param retrievalsPartitioning The partitioning of the retrievals.
	 *
	 * @return Array of subtasks that contribute to the parent, with no-op retrievals where no retrieval should be done.
	 */
	public IPrimitiveRetrieval[] createPrimitiveRetrievals(
			CancellableCountedCompleter<?>[] parents,
			final IScopeLocation location,
			final Collection<? extends IMeasureMember> measures,
			IGlobalAggregateProviderVersion provider,
			IPartitioningSnapshot retrievalsPartitioning,
			boolean cacheResult,
			Collection<? extends IMeasureMember> dependencies) {
		// Get or create an execution plan with the given retrievalsPartitioning.
		// Note: the measures parameters does not necessarily equal plan.measuresProvider.
		// If the provider is an actual provider then 'measures' contains only measures from the 'provider'.
		// If the provider is the estimation then 'measures' contains only the dependencies of the estimation measures.
		final ActivePivotAggregatesRetriever retriever = plan.getRetriever();
		// Filter and measures provider are taken from this plan, so only the partitioning can
		// differ between this plan and the returned one.
		final ExecutionPlan providerPlan = retriever.getOrCreateExecutionPlan(
				retrievalsPartitioning,
				plan.getFilter(),
				plan.getMeasuresProvider());


		final IPrimitiveRetrieval[] retrievals;
		// This is an identity comparison. Subtasks are built here only when the retriever returns
		// this very plan instance. Any other plan takes the delegating branch, even one that would
		// compare equal.
		if (providerPlan == plan) {
			// There is a single provider
			// Create the subtasks using the provider given by the Query
			// Note: the 'provider' argument is not necessary the provider of the 'providerPlan'.
			// 'provider' can be the estimation provider.

			CancellableCountedCompleter<?> parent = findFirstNonNullParent(parents);
			// If every parent is null, an empty array is produced. The padding step below then
			// turns it into one no-op retrieval per partition.
			if (null != parent) {
				// The execution context is keyed by the root of the first non-null parent. Every
				// partition therefore shares the context of that single root.
				CancellableCountedCompleter<?> rootParent = AAggregatesRetrieval.findRootParent(parent);
				retrievals = provider.createRetrievals(
						parents,
						providerPlan,
						location,
						retriever.getOrCreateExecutionContext(provider, plan.getFilter(), rootParent));
			} else {
				retrievals = new IPrimitiveRetrieval[0];
			}

		} else {
			// Create subtasks using the providers of the providerPlan.
			retrievals = providerPlan.contributePrimitiveRetrievalFromParentPlan(plan, parents, location, measures, provider, cacheResult);
		}

		// Replace nulls with no-op retrievals in case there are some requests that should not be done.
		return replaceNullsWithNoOpRetrievals(parents, location, retrievals);
	}

	/**
	 * Returns null when the array is empty or holds only nulls.
	 */
	protected CancellableCountedCompleter<?> findFirstNonNullParent(CancellableCountedCompleter<?>[] parents) {
		for (CancellableCountedCompleter<?> parent : parents) {
			if (null != parent) {
				return parent;
			}
		}
		return null;
	}

	/**
	 * Creates PrimitiveAnalysisAggregationRetrieval subtasks using the parent retrieval subtasks (in which they will contribute) and the plan of execution: for each partition,
	 * create a subtask if the parent is not null.
	 *
	 * @param parents The parent retrievals
	 * @param location The location of the calculation
	 * @param measures The requested measures
	 * @param partitioning The partitioning of the retrievals
	 * @param cacheResult If set to true, the result should be cached.
	 *
	 * @return The planning result of the subtasks that contribute to the parent.
	 */
	public PlanningResult<IPrimitiveRetrieval> createPrimitiveAggregationRetrievals(
			CancellableCountedCompleter<?>[] parents,
			final IScopeLocation location,
			final IScopeLocation prefetchLocation,
			final Collection<? extends IMeasureMember> measures,
			Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
			Map<? extends IAnalysisAggregationProcedure<?>, ? extends Map<String, ? extends DatabasePrefetchRequest>> externalRequests,
			IPartitioningSnapshot partitioning,
			boolean cacheResult) {
		// Get or create an execution plan with the given partitioning.
		// Note: the measures parameters does not necessarily equal plan.measuresProvider.
		final ActivePivotAggregatesRetriever retriever = plan.getRetriever();
		final ExecutionPlan targetPlan = retriever.getOrCreateExecutionPlan(
				partitioning,
				plan.getFilter(),
				plan.getMeasuresProvider());

		final PlanningResult<IPrimitiveRetrieval> result;
		if (targetPlan == plan) {
			// There is a single provider
			// Create the subtasks
			final IPrimitiveRetrieval[] retrievals = new IPrimitiveRetrieval[plan.getMaxNumPartitions()];

			// The prefetch mapping is computed once and shared by every partition's retrieval
			// rather than rebuilt per partition.
			Map<DatabasePrefetchRequest, Map<IAnalysisAggregationProcedure<?>, Set<String>>> prefetchMapping = PrimitiveAnalysisAggregationRetrieval.computePrefetchMapping(externalRequests);

			// parents must hold at least getMaxNumPartitions() entries; a shorter array throws
			// ArrayIndexOutOfBoundsException.
			for (int p = 0; p < plan.getMaxNumPartitions(); p++) {
				CancellableCountedCompleter<?> parent = parents[p];
				if (parent != null) {
					retrievals[p] = new PrimitiveAnalysisAggregationRetrieval(
							parent,
							plan,
							location,
							prefetchLocation,
							p,
							plan.retriever.getHierarchicalMapping(),
							aggregationProcedures,
							prefetchMapping);
				}
			}

			// Unlike the range-sharing and post-processed paths, this path never leaves a null
			// slot in the returned array.
			IPrimitiveRetrieval[] resultRetrievals = replaceNullsWithNoOpRetrievals(parents, location, retrievals);
			result = new PlanningResult<>(plan, resultRetrievals);

		} else {
			// Create subtasks using the providers of the target plan.
			result = targetPlan.contributePrimitiveAggregationRetrievalFromParentPlan(plan, parents, location, prefetchLocation, measures, aggregationProcedures, externalRequests, cacheResult);
		}

		return result;
	}

	/**
	 * Creates a range sharing aggregates retrieval subtask for each non null parent.
	 *
	 * @param parents The parent retrieval tasks.
	 * @param location The scope.
	 * @param measures The measures to retrieve.
	 * @param partitioning The partitioning passed to the handlers.
	 * @param cacheResult If set to true, the result should be cached.
	 *
	 * @return The planning result containing the RangeSharingPrimitiveAggregatesRetrieval as result and their dependency completers as execution.
	 */
	public PlanningResult<IPrimitiveRetrieval> createRangeSharingPrimitiveRetrievals(
			CancellableCountedCompleter<?>[] parents,
			final IScopeLocation location,
			final Collection<? extends IMeasureMember> measures,
			IPartitioningSnapshot partitioning,
			boolean cacheResult,
			Collection<? extends IMeasureMember> dependencies) {
		// Get or create an execution plan with the given partitioning.
		// Note: the measures parameters does not necessarily equal plan.measuresProvider.
		final ActivePivotAggregatesRetriever retriever = plan.getRetriever();
		final ExecutionPlan targetPlan = retriever.getOrCreateExecutionPlan(
				partitioning,
				plan.getFilter(),
				plan.getMeasuresProvider());

		final PlanningResult<IPrimitiveRetrieval> result;
		if (targetPlan == plan) {

			// Create the subtasks
			final IPrimitiveRetrieval[] retrievals = new IPrimitiveRetrieval[plan.getMaxNumPartitions()];
			final IPrimitiveRetrieval[] underlyingRetrievals = new IPrimitiveRetrieval[plan.getMaxNumPartitions()];

			// Slots whose parent is null stay null in both arrays, because no no-op padding is
			// applied here.
			for (int p = 0, maxP = plan.getMaxNumPartitions(); p < maxP; p++) {
				CancellableCountedCompleter<?> parent = parents[p];

				if (parent != null) {
					final RangeSharingPrimitiveAggregatesRetrieval retrieval = new RangeSharingPrimitiveAggregatesRetrieval(
							parent,
							location,
							plan,
							p,
							measures,
							plan.getHierarchicalMapping());

					retrievals[p] = retrieval;
					// The dependency completer is what gets executed, while the wrapping retrieval
					// is what is exposed as the result. For example, with 3 partitions and parents
					// [a, null, c], executions are [a', null, c'] and results are [A, null, C].
					underlyingRetrievals[p] = retrieval.dependencyCompleter;
				}
			}

			// The executions are the dependency completers and the results are the wrappers, so
			// the two arrays differ.
			result = new PlanningResult<>(plan, underlyingRetrievals, retrievals);

		} else {
			// Create subtasks using the providers of the target plan.
			result = targetPlan.contributeRangeSharingPrimitiveRetrievalFromParentPlan(plan, parents, location, measures, cacheResult);
		}

		return result;
	}

	/**
	 * Replaces nulls with no op retrievals in case there are some requests that should not be done.
	 *
	 * @param parents the parents
	 * @param location the scope
	 * @param retrievals the retrievals to modify
	 *
	 * @return the result with no nulls
	 */
	protected IPrimitiveRetrieval[] replaceNullsWithNoOpRetrievals(CancellableCountedCompleter<?>[] parents, final IScopeLocation location, IPrimitiveRetrieval[] retrievals) {
		return replaceNullsWithNoOpRetrievals(parents, location, retrievals, this.plan);
	}

	/**
	 * Replaces nulls with no op retrievals in case there are some requests that should not be done.
	 *
	 * @param parents the {@link CountedCompleter} of this parent
	 * @param location the location in which the operation is done.
	 * @param retrievals the retrievals to modify.
	 * @param plan the current execution plan.
	 *
	 * @return the result with no null.
	 */
	public static IPrimitiveRetrieval[] replaceNullsWithNoOpRetrievals(CancellableCountedCompleter<?>[] parents, final IScopeLocation location, IPrimitiveRetrieval[] retrievals, IExecutionPlan plan) {
		// When the length already matches, the caller's array is filled in place and returned
		// rather than copied.
		IPrimitiveRetrieval[] result = retrievals;
		final int maxNumPartitions = plan.getMaxNumPartitions();

		// Arrays.copyOf pads with nulls or truncates. For example, a length-0 input with 4
		// partitions becomes 4 nulls, and all 4 are then replaced by no-ops.
		if (retrievals.length != maxNumPartitions) {
			result = Arrays.copyOf(retrievals, maxNumPartitions);
		}

		for (int i = 0, len = result.length; i < len; i++) {
			if (result[i] == null) {
				// parents[i] may be null here, and the no-op is created with it anyway. parents
				// needs at least maxNumPartitions entries.
				result[i] = new NoOpPrimitiveAggregatesRetrieval(parents[i], location, plan, i, plan.getHierarchicalMapping());
			}
		}
		return result;
	}

	/**
	 * Creates a post-processed retrieval task for each partition.
	 * @param parents The parent retrieval tasks.
	 * @param location The retrieval location.
	 * @param measure The post-processed measure.
	 * @param postProcessor The post processor that computes the measure.
	 * @param partitioning The partitioning of the retrievals.
	 * @param cacheResult If set to true, the result should be cached.
	 *
	 * @return The planning result describing which executions and result plans must be performed
	 */
	public PlanningResult<IPostProcessedRetrieval> createPostProcessedRetrievals(
			CancellableCountedCompleter<?>[] parents,
			IScopeLocation location,
			IPostProcessedMeasure measure,
			IPostProcessor postProcessor,
			IPartitioningSnapshot partitioning,
			boolean cacheResult,
			Collection<? extends IMeasureMember> dependencies) {
		// Get or create an execution plan with the given retrieval partitioning.
		final ActivePivotAggregatesRetriever retriever = plan.getRetriever();
		final ExecutionPlan targetPlan = retriever.getOrCreateExecutionPlan(
				partitioning,
				plan.getFilter(),
				plan.getMeasuresProvider());

		final PlanningResult<IPostProcessedRetrieval> result;
		if(targetPlan == plan){
			IPostProcessedRetrieval[] retrievals = new IPostProcessedRetrieval[plan.getMaxNumPartitions()];

			// Slots with a null parent remain null in the returned array.
			for(int p = 0, maxP = plan.getMaxNumPartitions(); p < maxP; p++){
				CancellableCountedCompleter<?> parent = parents[p];

				if(parent != null){
					PostProcessedAggregatesRetrieval retrieval = new PostProcessedAggregatesRetrieval(
							parent,
							plan,
							location,
							p,
							measure,
							postProcessor,
							retriever,
							retriever.getMissedPrefetchBehavior());
					retrievals[p] = retrieval;
				}
			}

			result = new PlanningResult<>(plan, retrievals);
		} else {
			result = targetPlan.contributePostProcessedRetrievalFromParentPlan(
					plan,
					parents,
					location,
					measure,
					postProcessor,
					cacheResult);

		}

		return result;
	}

	/**
	 * Creates a range sharing retrieval task for each partition.
	 *
	 * @param parents The upper level retrieval tasks.
	 * @param location The retrieval location.
	 * @param measure The measure that be contributed.
	 * @param postProcessor The post processor that should be used to compute the measure.
	 * @param partitioning The partitioning layout.
	 * @param cacheResult If the result should be cached.
	 *
	 * @return The planning result containing the linear postprocessor retrievals and their wrapping retrievals.
	 */
	public PlanningResult<IPostProcessedRetrieval> createRangeSharingPostProcessedRetrievals(CancellableCountedCompleter<?>[] parents, IScopeLocation location, IPostProcessedMeasure measure, ILinearPostProcessor postProcessor, IPartitioningSnapshot partitioning, boolean cacheResult) {
		// Get or create an execution plan with the given retrieval partitioning.
		final ActivePivotAggregatesRetriever retriever = plan.getRetriever();
		final ExecutionPlan targetPlan = retriever.getOrCreateExecutionPlan(
				partitioning,
				plan.getFilter(),
				plan.getMeasuresProvider());

		final PlanningResult<IPostProcessedRetrieval> result;
		if (targetPlan == plan) {
			final IPostProcessedRetrieval[] retrievals = new IPostProcessedRetrieval[plan.getMaxNumPartitions()];
			final IPostProcessedRetrieval[] underlyingRetrievals = new IPostProcessedRetrieval[plan.getMaxNumPartitions()];

			for (int p = 0, maxP = plan.getMaxNumPartitions(); p < maxP; p++) {
				CancellableCountedCompleter<?> parent = parents[p];

				if (parent != null) {
					RangeSharingLinearPostProcessorAggregatesRetrieval retrieval = new RangeSharingLinearPostProcessorAggregatesRetrieval(
							parent,
							plan,
							p,
							location,
							measure,
							postProcessor,
							retriever);
					retrievals[p] = retrieval;
					// As in the primitive range-sharing case, the dependency completer is executed
					// and the wrapper is exposed as the result.
					underlyingRetrievals[p] = retrieval.dependencyCompleter;
				}
			}

			result = new PlanningResult<>(plan, underlyingRetrievals, retrievals);

		} else {
			result = targetPlan.contributeRangeSharingPostProcessedRetrievalFromParentPlan(
					plan,
					parents,
					location,
					measure,
					postProcessor,
					cacheResult);

		}

		return result;
	}

	/**
	 * Creates cached primitive retrievals.
	 *
	 * @param parents
	 * @param location
	 * @param measures
	 * @param cachedAggregates
	 *
	 * @return A retrieval at index 0 in an array, representing the cache result. Or an array containing only {@code null}.
	 */
	public IPrimitiveRetrieval[] createCachedPrimitiveRetrievals(CancellableCountedCompleter<?>[] parents, IScopeLocation location, Collection<? extends IMeasureMember> measures, Map<IMeasureMember, ICachedAggregates> cachedAggregates) {
		// Cached retrievals use only parents[0]; the cached result is always written as a single
		// partition.
		CancellableCountedCompleter<?> parent = parents[0];

		if (parent == null) {
			// The result is a one-element array holding null, not an empty array.
			return new IPrimitiveRetrieval[]{null};	//TODO replace by preallocated instance: immutable.
		} else {
			return new IPrimitiveRetrieval[]{
				new PrimitiveCacheAggregatesWriter(parent, plan, location, cachedAggregates, false)
			};
		}
	}

	/**
	 * This is the same as createCachedPrimitiveRetrievals, except the writer is flagged as a
	 * primitive aggregation. The measures argument is unused here too.
	 */
	public IPrimitiveRetrieval[] createCachedPrimitiveAggregationRetrievals(CancellableCountedCompleter<?>[] parents, IScopeLocation location, Collection<? extends IMeasureMember> measures, Map<IMeasureMember, ICachedAggregates> cachedAggregates) {
		CancellableCountedCompleter<?> parent = parents[0];

		if (parent == null) {
			return new IPrimitiveRetrieval[]{null};	//TODO replace by preallocated instance: immutable.
		} else {
			return new IPrimitiveRetrieval[]{
				new PrimitiveCacheAggregatesWriter(parent, plan, location, cachedAggregates, true)
			};
		}

	}

	public IPostProcessedRetrieval[] createCachedPostProcessedRetrievals(CancellableCountedCompleter<?>[] parents, IScopeLocation location, IPostProcessedMeasure measure, IPostProcessor postProcessor, ICachedAggregates cachedResult) {
		CancellableCountedCompleter<?> parent = parents[0];

		if (parent == null) {
			// With no parent at index 0, the whole array is null. The primitive variants instead
			// return a one-element array containing null.
			return null;	//TODO replace by preallocated instance: immutable.
		} else {
			return new IPostProcessedRetrieval[]{
				new PostProcessedCachedAggregatesWriter(parent, plan, location, measure, postProcessor, cachedResult)
			};
		}

	}

	/**
	 * Result of planning sub retrievals.
	 *
	 * @param <RetrievalT> type of retrieval
	 */
	public static class PlanningResult< RetrievalT >
	{
		/** The execution plan the sub retrieval planning is performed from. */
		protected final ExecutionPlan execPlan;
		/** Sub retrievals that are part of the {@link #execPlan} planning. */
		protected final RetrievalT[] execRetrievals;
		/**
		 * Planning result retrievals. The position of the retrieval is the same as the
		 * location currently handled by the {@link #execPlan}
		 */
		protected final RetrievalT[] resultRetrievals;


		/** Constructor */
		public PlanningResult(ExecutionPlan plan, RetrievalT[] executions, RetrievalT[] results) {
			this.execPlan = plan;
			this.execRetrievals = executions;
			this.resultRetrievals = results;
		}

		/** Constructor */
		public PlanningResult(ExecutionPlan plan, RetrievalT[] retrievals) {
			// Executions and results are the same array.
			this(plan, retrievals, retrievals);
		}

		public PlanningResult(PlanningResult<RetrievalT> underlyingResult, RetrievalT[] retrievals) {
			// Keeps the underlying plan and its executions but exposes different result
			// retrievals.
			this(underlyingResult.execPlan, underlyingResult.execRetrievals, retrievals);
		}

		/** Constructor */
		public PlanningResult(RetrievalT[] retrievals) {
			// No plan and no executions: only the result retrievals are meaningful.
			this.execPlan = null;
			this.execRetrievals = null;
			this.resultRetrievals = retrievals;
		}
	}


	/**
	 * Writes aggregates already held in a cache into partition 0 of a single result, one combine
	 * per cached measure.
	 */
	protected static class PrimitiveCacheAggregatesWriter extends APrimitiveAggregatesRetrieval {

		private static final long serialVersionUID = 5110L;

		protected final Map<IMeasureMember, ICachedAggregates> cachedAggregates;

		protected final IHierarchicalMapping mapping;

		protected final boolean isPrimitiveAggregation;

		@SuppressWarnings("resource")
		public PrimitiveCacheAggregatesWriter(CancellableCountedCompleter<?> parent, ExecutionPlan executionPlan, IScopeLocation location, Map<IMeasureMember, ICachedAggregates> cachedAggregates, boolean isPrimitiveAggregation) {
			// Always partition 0, since the cached result is not split across partitions.
			super(parent, executionPlan, location, /*partition*/0);
			this.isPrimitiveAggregation = isPrimitiveAggregation;
			this.cachedAggregates = cachedAggregates;
			// The mapping is captured once from the execution plan at construction.
			this.mapping = this.executionPlan.getHierarchicalMapping();
		}

		@Override
		public Collection<? extends IMeasureMember> getMeasures() {
			return this.cachedAggregates.keySet();
		}

		@Override
		protected void computeSafely() throws Throwable {
			// Only cache entries that are CacheRetrieval instances get this writer registered as
			// an in-flight parent. Other cached aggregates need no registration.
			for (ICachedAggregates cachedAgg : this.cachedAggregates.values()) {
				if (cachedAgg instanceof CacheRetrieval) {
					((CacheRetrieval)cachedAgg).addInFlightParentRetrieval(this);
				}
			}
		}

		@Override
		protected void completeResult(CountedCompleter<?> caller) throws Throwable {
			this.startElapsedTimer();

			// The measure keys are copied into an IAggregatedMeasure[], so every key must be an
			// IAggregatedMeasure or an ArrayStoreException is thrown.
			IInternalAggregatesRetrievalResult combinedResult = PointListRetrievalResult.createEmptyResult(
					this.getLocation(),
					this.getFilter(),
					this.getMeasures().toArray(new IAggregatedMeasure[this.getMeasures().size()]),
					executionPlan.spawnRetrievalResultTracker());

			for (Map.Entry<IMeasureMember, ICachedAggregates> entry : cachedAggregates.entrySet()) {
				IMeasureMember measure = entry.getKey();
				ICachedAggregates aggregates = entry.getValue();
				// Each combine receives the previous combined result and may return a new one, so
				// the variable must be reassigned each time. Entries are combined in the map's
				// iteration order.
				combinedResult = aggregates.combinePrimitives(measure, combinedResult);
			}

			setRawResult(combinedResult);
		}

		@Override
		public Set<IAggregatesRetrieval> getContributingChildren() {
			Set<IAggregatesRetrieval> children = new HashSet<>();
			for (ICachedAggregates child : this.cachedAggregates.values()) {
				if (child instanceof CacheRetrieval) {
					children.add((CacheRetrieval)child);
				}
			}
			// Returns a fresh set; plain cached aggregates are not reported as children.
			return children;
		}

		@Override
		public boolean addMeasures(Collection<? extends IMeasureMember> measures) {
			// Only measures already present are accepted, and then nothing changes, hence false.
			// Any new measure throws.
			if (!this.getMeasures().containsAll(measures)) {
				throw new UnsupportedOperationException("Cannot add new measure to a " + this.getClass().getSimpleName());
			}
			return false;

		}


		@Override
		public void clearMeasures() {
			// This clears the map passed to the constructor, which is held by reference rather
			// than copied.
			this.cachedAggregates.clear();
		}

		@Override
		public IHierarchicalMapping getHierarchicalMapping() {
			return this.mapping;
		}

	}

	/**
	 * Writes one post-processed measure from a cached result into partition 0.
	 */
	protected static class PostProcessedCachedAggregatesWriter extends APostProcessedRetrieval {

		private static final long serialVersionUID = 56L;

		protected final ICachedAggregates cachedAggregates;

		public PostProcessedCachedAggregatesWriter(
				CancellableCountedCompleter<?> parent,
				ExecutionPlan executionPlan,
				IScopeLocation location,
				IPostProcessedMeasure measure,
				IPostProcessor postProcessor,
				ICachedAggregates cachedAggregates) {
			super(parent, executionPlan, location, /*partition*/0, measure, postProcessor);
			this.cachedAggregates = cachedAggregates;

			// Registration happens at construction here, whereas the primitive writer registers in
			// computeSafely.
			if (cachedAggregates instanceof CacheRetrieval) {
				((CacheRetrieval) cachedAggregates).addInFlightParentRetrieval(this);
			}
		}


		@Override
		protected void completeResult(CountedCompleter<?> caller) throws Throwable {
			this.startElapsedTimer();

			ICompletablePostProcessedRetrievalResultWriter writer = this.executionPlan.createPostProcessedResultWriter(
					this,
					/*partition*/0);

			// The cached aggregates push their values for the measure into the writer; complete()
			// then produces the result.
			this.cachedAggregates.contributeToRetrieval(measure, writer);

			this.setRawResult(writer.complete());
			this.stopElapsedTimer();
		}

		@Override
		public Set<IAggregatesRetrieval> getContributingChildren() {
			if (this.cachedAggregates instanceof CacheRetrieval) {
				return Collections.singleton((CacheRetrieval)this.cachedAggregates);
			}
			return Collections.emptySet();
		}

		@Override
		public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
			// No measure dependencies are reported, since the values come from the cache.
			return Collections.emptySet();
		}

	}
}
