package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.pool.IMixedWorkloadPool;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.axis.DatabasePrefetchRequest;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.postprocessing.ILinearPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesRetrievalDefinition;
import com.syvirel.biz.pivot.query.aggregates.impl.QueryContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Specialized implement of {@link AggregatesRetrievalCreator} which caches all the primitive and post-processed
 * aggregates in an {@link IAggregatesCache}.
 */
public class CachedAggregatesRetrievalCreator extends AggregatesRetrievalCreator {

	private static final Logger LOGGER = Logger.getLogger(CachedAggregatesRetrievalCreator.class.getName());
	
	/** The creator we delegate to when the result is not cached. */
	protected final AggregatesRetrievalCreator underlyingCreator;

	protected final IContextSnapshot contextSnapshot;
	/** The {@link QueryContext} used for the current query */
	protected final QueryContext queryContext;
	/** The cache used to delegate to all the measure handlers to check if they have cached values. */
	protected final IAggregatesCache<ICachedAggregates> cache;
	
	/** The measure provider of the plan this creator is used in. */
	protected final IMeasuresProvider measuresProvider;

	/**
	 * Builds a new creator.
	 *
	 * @param underlyingCreator The creator to use to create the underlying retrievals for the non-cached aggregates.
	 * @param context The context for the current query.
	 * @param contextSnapshot The snapshot of the context of the query.
	 * @param cache The aggregates cache where the query is looking for cached values.
	 * @param measuresProvider The measures provider used to create the plan.
	 */
	public CachedAggregatesRetrievalCreator(
			final AggregatesRetrievalCreator underlyingCreator,
			final IContext context,
			final IContextSnapshot contextSnapshot,
			final IAggregatesCache<ICachedAggregates> cache,
			final IMeasuresProvider measuresProvider) {
		super(underlyingCreator.plan);
		this.underlyingCreator = underlyingCreator;
		this.contextSnapshot = contextSnapshot;
		this.cache = cache;
		this.measuresProvider = measuresProvider;

		// Caching is refused for partitioned plans: only the top-level plan with no partitioning
		// may be wrapped, because a cache retrieval cannot have more than one parent across
		// partitions.
		if (underlyingCreator.plan.partitioning != PartitioningSnapshot.NONE) {
			throw new IllegalStateException(
					"Only the top-level partitioned plan can be cached. "
							+ "Current partitioning: "
							+ underlyingCreator.plan.partitioning);
		}

		// Every creator built on the same query cache shares one QueryContext. It is read back
		// from the query cache rather than taken from createQueryContext, so a context registered
		// earlier is reused.
		final IQueryCache queryCache = context.get(IQueryCache.class);
		createQueryContext(queryCache);
		queryContext = (QueryContext) queryCache.get(QueryContext.class);
	}

	/**
	 * Create a query context.
	 *
	 * @param queryCache the queryCache used to store the query context.
	 * @return {@code true} if a new context was created, {@code false} if it already existed.
	 */
	protected boolean createQueryContext(final IQueryCache queryCache) {
		// The context is populated from the aggregates cache before it is published, so readers of
		// the query cache never see an unpopulated context.
		if (!queryCache.containsKey(QueryContext.class)) {
			final QueryContext context = new QueryContext();
			this.cache.populateQueryCacheContext(context);
			queryCache.put(QueryContext.class, context);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public IPrimitiveRetrieval[] createPrimitiveRetrievals(
			final CancellableCountedCompleter<?>[] parents,
			final IScopeLocation scopeLocation,
			final Collection<? extends IMeasureMember> measures,
			final IGlobalAggregateProviderVersion provider,
			final IPartitioningSnapshot partitioning,
			final boolean cacheResult,
			final Collection<? extends IMeasureMember> dependencies) {
		// The cache retrievals are added only in the non-partitioned top-level plan as we don't have a way to have more than
		// one parent for versioned retrieval, which is needed to handle the case where two branches of the plan needs the
		// same aggregates
		final PlanningResult<IPrimitiveRetrieval> result = doCreatePrimitiveRetrievals(
				parents,
				scopeLocation,
				measures,
				cacheResult,
				(retrievalParents, location, retrievalMeasures) -> {
					// The underlying creator is called with cacheResult false so it does not wrap
					// its retrievals in another cache layer. The original measures are passed as
					// its dependencies.
					final IPrimitiveRetrieval[] retrievals =
							this.underlyingCreator.createPrimitiveRetrievals(
									retrievalParents,
									location,
									retrievalMeasures,
									provider,
									partitioning,
									false,
									measures);
					return new PlanningResult<>(retrievals);
				});
		return result.resultRetrievals;
	}

	@Override
	public PlanningResult<IPrimitiveRetrieval> createPrimitiveAggregationRetrievals(
			final CancellableCountedCompleter<?>[] parents,
			final IScopeLocation location,
			final IScopeLocation prefetchLocation,
			final Collection<? extends IMeasureMember> measures,
			final Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
			final Map<? extends IAnalysisAggregationProcedure<?>, ? extends Map<String, ? extends DatabasePrefetchRequest>> externalRequests,
			final IPartitioningSnapshot partitioning,
			final boolean cacheResult) {
		return doCreatePrimitiveRetrievals(
						parents,
						location,
						measures,
						cacheResult,
						(retrievalParents, scopeLocation, retrievalMeasures) -> this.underlyingCreator
						.createPrimitiveAggregationRetrievals(
								retrievalParents,
								scopeLocation,
								prefetchLocation,
								retrievalMeasures,
								aggregationProcedures,
								externalRequests,
								partitioning,
								false));
	}

	@Override
	public PlanningResult<IPrimitiveRetrieval> createRangeSharingPrimitiveRetrievals(
			final CancellableCountedCompleter<?>[] parents,
			final IScopeLocation location,
			final Collection<? extends IMeasureMember> measures,
			final IPartitioningSnapshot partitioning,
			final boolean cacheResult,
			final Collection<? extends IMeasureMember> dependencies) {
		return doCreatePrimitiveRetrievals(
				parents,
				location,
				measures,
				cacheResult,
				(parentsToChain, retrievalLocation, retrievalMeasures) -> this.underlyingCreator
						.createRangeSharingPrimitiveRetrievals(
								parentsToChain,
								retrievalLocation,
								retrievalMeasures,
								partitioning,
								false,
								measures));
	}

	/**
	 * Method used to create a top-level retrieval for primitive measures. If the measures and locations are cached,
	 * their result will come from the cache. Otherwise, a full DRS plan can be built to compute them.
	 *
	 * <p>While the request can be partially cached (a group of locations fully in the cache, and another one not), the
	 * locations have to be cacheable (same filter, etc). This means that all cache retrievals will miss and we cannot
	 * assume that there is some caching behind, if we want to potentially re-use some partitioned retrievals.
	 *
	 * @param parents the parents of the retrieval
	 * @param location the location of the result
	 * @param measures the measures of the result
	 * @param cacheResult whether the cache is authorized for this request
	 * @param retrievalsSupplier a function that produces the underlying retrievals in case all measures are not cached
	 * @return the planning result of the created plans
	 */
	protected PlanningResult<IPrimitiveRetrieval> doCreatePrimitiveRetrievals(
			final CancellableCountedCompleter<?>[] parents,
			final IScopeLocation location,
			final Collection<? extends IMeasureMember> measures,
			final boolean cacheResult,
			final PrimitiveRetrievalSupplier retrievalsSupplier) {
		// Only the first parent is used for caching. A null first parent yields a single null
		// retrieval and no cache lookup.
		final CancellableCountedCompleter<?> parent = parents[0];
		if (parent == null) {
			return new PlanningResult<>(this.plan, new IPrimitiveRetrieval[] { null });
		}

		// When caching is not authorised, the cache and its lock are bypassed entirely.
		if (!cacheResult) {
			return retrievalsSupplier.create(parents, location, measures);
		}

		final IPrimitiveRetrieval[] retrievals;
		final PrimitiveAggregatesCacheRetrieval[] retrievalsToComplete;

		boolean shouldCacheMeasures;
		final IAggregatesCache<ICachedAggregates> cache = this.cache;
		// The read lock covers the discarded check and the registration of keys, so a discard
		// cannot interleave with them. Building the underlying plan happens after the lock is
		// released.
		cache.acquireReadLock();
		try {
			// If the cache has been discarded, we skip the caching process.
			shouldCacheMeasures = !cache.isDiscarded() && !measures.isEmpty();

			if (shouldCacheMeasures) {
				// Determine if all the measures are cacheable
				shouldCacheMeasures = shouldCacheMeasures(measures, cache);
			}

			if (!shouldCacheMeasures) {
				// This early return still releases the read lock in the finally block.
				return retrievalsSupplier.create(parents, location, measures);
			}

			final PrimitiveAggregatesCacheRetrieval retrieval = new PrimitiveAggregatesCacheRetrieval(
					parent,
					this.plan,
					location,
					this.cache,
					this.queryContext);
			// One cache retrieval covers all the measures, but each measure gets its own key and
			// its own cache entry.
			for (final IMeasureMember measure : measures) {
				// We need a new key object as each call to this method will use a slightly different filter object.
				final IAggregatesCache.IAggregatesCacheKey key = cache.createCacheKey(
						location,
						measure,
						this.plan.getFilter(),
						this.contextSnapshot,
						this.queryContext);

				getAggregate(key, retrieval);
			}
			retrievalsToComplete = new PrimitiveAggregatesCacheRetrieval[] { retrieval };
		} finally {
			cache.releaseReadLock();
		}


		// The cache retrieval is passed as the parent, so the underlying retrievals report to it
		// instead of to the original parent.
		final PlanningResult<IPrimitiveRetrieval> underlyingResult =
				retrievalsSupplier.create(retrievalsToComplete, location, measures);
		retrievals = underlyingResult.resultRetrievals;

		// No underlying retrieval means nothing is left to compute. The cache retrieval is
		// detached from the parent, and a no-op retrieval takes its place under that parent.
		if (retrievals.length == 0) {
			// Simply complete the retrieval in that case as it has all the result inside the cache.
			final PrimitiveAggregatesCacheRetrieval retrieval = retrievalsToComplete[0];
			retrieval.removeParentRetrieval(parent);
			final IPrimitiveRetrieval[] resultRetrievals = {
				new NoOpPrimitiveAggregatesRetrieval(
						parent,
						location,
						this.plan,
						0,
						this.plan.getHierarchicalMapping()) };
			return new PlanningResult<>(this.plan, resultRetrievals);
		}

		// Apart from the empty case, exactly one underlying retrieval is expected, because there
		// was exactly one parent to chain.
		assert retrievals.length == 1 : "Retrievals: " + Arrays.toString(retrievals);

		final PrimitiveAggregatesCacheRetrieval retrieval = retrievalsToComplete[0];
		retrieval.setUnderlyingRetrieval(retrievals[0]);

		// We have to apply this at last because these will increment the epoch and thus invalidate the retrieval
		// if called before.
		for (int i = 0; i < underlyingResult.resultRetrievals.length; i++) {
			if (underlyingResult.resultRetrievals[i] != null) {
				final IPrimitiveRetrieval retr = underlyingResult.resultRetrievals[i];
				for (final IMeasureMember dependency : measures) {
					retr.getExecutionPlan().incrementDependencyInHolders(dependency, location, i);
				}
			}
		}
		// The returned result keeps the underlying planning data but exposes the cache retrievals
		// as the result retrievals.
		return new PlanningResult<>(underlyingResult, retrievalsToComplete);
	}

	/**
	 * Verify that all measures are cacheable.
	 *
	 * @param measures measures to verify
	 * @param cache aggregates cache used
	 * @return true if all measures are cacheable, false otherwise
	 */
	protected boolean shouldCacheMeasures(
			final Collection<? extends IMeasureMember> measures,
			final IAggregatesCache<ICachedAggregates> cache) {
		// This stops at the first measure the cache rejects. An empty collection yields true, but
		// the caller filters empty collections out first.
		for (final IMeasureMember measure : measures) {
			final boolean enabled = cache.shouldCacheMeasure(measure);
			if (!enabled) {
				return false;
			}
		}
		return true;
	}

	@Override
	public PlanningResult<IPostProcessedRetrieval> createPostProcessedRetrievals(
			final CancellableCountedCompleter<?>[] parents,
			final IScopeLocation location,
			final IPostProcessedMeasure measure,
			final IPostProcessor postProcessor,
			final IPartitioningSnapshot partitioning,
			final boolean cacheResult,
			final Collection<? extends IMeasureMember> dependencies) {
		return doCreatePostProcessedRetrievals(
				parents,
				location,
				measure,
				postProcessor,
				cacheResult,
				(retrievalParents, retrievalLocation, retrievalMeasure, retrievalPostProcessor) -> this.underlyingCreator
						.createPostProcessedRetrievals(
								retrievalParents,
								retrievalLocation,
								retrievalMeasure,
								retrievalPostProcessor,
								partitioning,
								false,
								dependencies));
	}

	@Override
	public PlanningResult<IPostProcessedRetrieval> createRangeSharingPostProcessedRetrievals(
			final CancellableCountedCompleter<?>[] parents,
			final IScopeLocation location,
			final IPostProcessedMeasure measure,
			final ILinearPostProcessor postProcessor,
			final IPartitioningSnapshot partitioning,
			final boolean cacheResult) {
		return doCreatePostProcessedRetrievals(
				parents,
				location,
				measure,
				postProcessor,
				cacheResult,
				(retrievalParents, retrievalLocation, retrievalMeasure, retrievalPostProcessor) -> this.underlyingCreator
						.createRangeSharingPostProcessedRetrievals(
								retrievalParents,
								retrievalLocation,
								retrievalMeasure,
								(ILinearPostProcessor) retrievalPostProcessor,
								partitioning,
								false));
	}

	protected PlanningResult<IPostProcessedRetrieval> doCreatePostProcessedRetrievals(
			final CancellableCountedCompleter<?>[] parents,
			final IScopeLocation location,
			final IPostProcessedMeasure measure,
			final IPostProcessor postProcessor,
			final boolean cacheResult,
			final PostProcessorRetrievalSupplier retrievalSupplier) {
		final CancellableCountedCompleter<?> parent = parents[0];
		if (parent == null) {
			return new PlanningResult<>(this.plan, new IPostProcessedRetrieval[] { null });
		}
		if (!cacheResult) {
			return retrievalSupplier.create(parents, location, measure, postProcessor);
		}
		PostProcessedCacheRetrieval[] retrievalsToComplete;
		final PostProcessedCacheRetrieval retrieval;
		final IAggregatesCache<ICachedAggregates> cache = this.cache;

		boolean shouldCache;
		cache.acquireReadLock();
		try {
			// If the cache has been discarded, we skip the caching process.
			shouldCache = !cache.isDiscarded() && this.cache.shouldCacheMeasure(measure);
			if (!shouldCache) {
				return retrievalSupplier.create(parents, location, measure, postProcessor);
			}

			retrieval = new PostProcessedCacheRetrieval(
					this.plan,
					parent,
					location,
					measure,
					postProcessor,
					this.cache,
					this.queryContext);
			// We need a new key object as each call to this method will use a slightly different filter object.
			final IAggregatesCache.IAggregatesCacheKey key = cache.createCacheKey(
					location,
					measure,
					this.plan.getFilter(),
					this.contextSnapshot,
					this.queryContext);
			getAggregate(key, retrieval);
		} finally {
			cache.releaseReadLock();
		}

		retrievalsToComplete = new PostProcessedCacheRetrieval[] { retrieval };
		final PlanningResult<IPostProcessedRetrieval> underlyingResult = retrievalSupplier.create(
				retrievalsToComplete,
				location,
				measure,
				postProcessor);

		// Only the first underlying retrieval is wired as the delegate. This assumes the supplier
		// returned at least one.
		retrieval.setUnderlyingRetrieval(underlyingResult.resultRetrievals[0]);
		// We have to apply this at last because these will increment the epoch and thus invalidate the retrieval
		// if called before.
		for (int i = 0; i < underlyingResult.resultRetrievals.length; i++) {
			if (underlyingResult.resultRetrievals[i] != null) {
				final IPostProcessedRetrieval retr = underlyingResult.resultRetrievals[i];
				retr.getExecutionPlan().incrementDependencyInHolders(measure, location, i);
			}
		}

		return new PlanningResult<>(underlyingResult, retrievalsToComplete);
	}

	/**
	 * Finds or creates a future holding the {@link ICachedAggregates} for this key. This future will be given to the
	 * object containing the aggregates when it is constructed.
	 *
	 * @param key The key representing the aggregates.
	 * @param retrieval The cache retrieval to add this key to. The method adds the key to the retrieval if it put
	 *     itself in the cache for that key, or as a non-cacheable element if the key corresponds to an additional
	 *     measure or to a value from the same query.
	 * @return the existing valid cached aggregates, or {@code null} if this retrieval has to compute them
	 */
	protected ICachedAggregates getAggregate(final IAggregatesCache.IAggregatesCacheKey key, final CacheRetrieval retrieval) {
		// Additional measures are never stored in the cache. The retrieval still records the key
		// as non-cacheable so it computes the value itself.
		if (this.measuresProvider.isAdditionalMeasure(key.getMeasure().getName())) {
			// if the measure is an additional measure, do not cache its aggregates because they can contain some
			// non-serializable data
			retrieval.addNonCacheableElement(key);
			return null;
		}

		// Check if there is already a cached value.
		ICachedAggregates cachedObject = this.cache.getValue(key);

		// If there is no value, add the key to the cache.
		if (cachedObject == null) {
			// during parallel query execution, several retrievals could try to access the cache with the same key at the
			// same time
			cachedObject =
					this.cache.putIfAbsent(
							key,
							retrieval,
							retrieval.getSize(),
							false);

			// Null from putIfAbsent means this retrieval is now the cache entry, so it alone owns
			// the key and must write the value.
			if (cachedObject == null) {
				// Only the retrieval for the first caller created (and put in the cache)
				// should have the cache key.
				retrieval.addElement(key);
				return null;
			}
		}
		// There is already a future holding the aggregates.


		switch (getStatus(this.queryContext, cachedObject)) {
		// The entry is being produced by this same query. Waiting on it inside the same query is
		// avoided by recomputing here without caching.
		case SAME_QUERY:
			// Force the aggregates to be computed again, by and only by this retrieval.
			// The aggregates computed may end up in the cache, by another retrieval.
			// This is only done if the other retrieval is from the same query context.
			LOGGER.log(
					Level.FINE,
					"The aggregate for measure {0} and location {1} is being computed multiple times in the same query",
					new Object[] { key.getMeasure().getName(), key.getLocation() });
			retrieval.addNonCacheableElement(key);

			return null;

		// The stale entry is removed together with the object seen, and then the lookup is retried
		// from the start. The retry ends once this retrieval inserts itself or finds a usable
		// entry.
		case INVALID:
			this.cache.remove(key, cachedObject);
			return getAggregate(key, retrieval);

		// VALID: the existing entry, finished or still computing under another query, is reused.
		default:
			return cachedObject;
		}
	}

	/**
	 * Compute the status of a retrieval depending on the status of the computedObject and the queryId of the current
	 * query.
	 *
	 * @param queryContext the current query context
	 * @param computedObject the object cached to be checked
	 * @return the status of the {@link ICachedAggregates}
	 */
	public static CachedAggregatesStatus getStatus(final QueryContext queryContext, final ICachedAggregates computedObject) {
		// A missing entry is treated as INVALID, which leads the caller to remove it and retry.
		if (computedObject == null) {
			return CachedAggregatesStatus.INVALID;

		}

		// Same-query detection is checked before interruption, so an interrupted retrieval of this
		// query still counts as SAME_QUERY.
		if (computedObject.getComputingQueryId() == queryContext.getQueryId()) {
			return CachedAggregatesStatus.SAME_QUERY;

		}

		// Only in-flight cache retrievals can be interrupted. Any other cached aggregates object
		// that reaches this point is VALID.
		if ((computedObject instanceof CacheRetrieval)
				&& ((CacheRetrieval) computedObject).getInterruptor().isInterrupted()) {
			return CachedAggregatesStatus.INVALID;

		}

		return CachedAggregatesStatus.VALID;
	}

	/**
	 * Functional interface for creating primitive retrievals.
	 */
	@FunctionalInterface
	protected interface PrimitiveRetrievalSupplier {

		PlanningResult<IPrimitiveRetrieval> create(
				CancellableCountedCompleter<?>[] parents,
				IScopeLocation location,
				Collection<? extends IMeasureMember> measures);
	}

	/**
	 * Functional interface for creating post-processed retrievals.
	 */
	@FunctionalInterface
	protected interface PostProcessorRetrievalSupplier {

		PlanningResult<IPostProcessedRetrieval> create(
				CancellableCountedCompleter<?>[] parents,
				IScopeLocation location,
				IPostProcessedMeasure measure,
				IPostProcessor postProcessor);
	}

	/**
	 * Retrieval used to gracefully handle the aggregates computation. If the aggregates are already computed,
	 * it simply returns the result from the cache. Else, is gets them from a retrieval that it delegates to.
	 */
	protected class PrimitiveAggregatesCacheRetrieval extends CacheRetrieval implements IPrimitiveRetrieval {

		/** UID */
		private static final long serialVersionUID = 1L;

		/** The retrieval to depend on when the result is part of the cache. */
		protected IPrimitiveRetrieval underlyingRetrieval;

		/**
		 * Constructs a new cache retrieval.
		 *
		 * @param parent the parent of this retrieval
		 * @param executionPlan the execution plan in which this retrieval is performed
		 * @param location the location for which we compute the aggregates
		 * @param cache the cache in which we get the aggregates
		 * @param queryContext the context of the query
		 */
		public PrimitiveAggregatesCacheRetrieval(
				final CancellableCountedCompleter<?> parent,
				final ExecutionPlan executionPlan,
				final IScopeLocation location,
				final IAggregatesCache<ICachedAggregates> cache,
				final QueryContext queryContext) {
			super(parent, executionPlan, location, cache, queryContext);
		}

		/**
		 * Sets the retrieval that will produce the result for the cacheRetrieval.
		 *
		 * @param retrieval The retrieval that gets the result when it cannot be found in the cache.
		 */
		public void setUnderlyingRetrieval(final IPrimitiveRetrieval retrieval) {
			this.underlyingRetrieval = retrieval;
		}

		@Override
		public IMixedWorkloadPool getMixedWorkloadPool() {
			// All delegation below requires setUnderlyingRetrieval to have been called, which
			// happens after planning returns in doCreatePrimitiveRetrievals.
			assert this.underlyingRetrieval !=
					null : "Getting the pool should only be called after the underlying retrieval is set.";
			return this.underlyingRetrieval.getMixedWorkloadPool();
		}

		@Override
		public boolean addMeasures(final Collection<? extends IMeasureMember> measures) {
			assert this.underlyingRetrieval !=
					null : "Cannot add measure while underlying retrieval has not yet been set.";
			return this.underlyingRetrieval.addMeasures(measures);
		}

		@Override
		public Collection<? extends IMeasureMember> getMeasures() {
			// This returns null instead of failing, so callers must handle a null collection.
			if (this.underlyingRetrieval == null) {
				// Do not throw, this might be called by multiple threads, all knowing that the retrieval can be aborted if one errored.
				CachedAggregatesRetrievalCreator.LOGGER.warning("Tried to call getMeasures() on a cached retrieval for which the underlying retrieval was not yet set.");
				return null;
			}
			return this.underlyingRetrieval.getMeasures();
		}

		@Override
		public void clearMeasures() {
			assert this.underlyingRetrieval !=
					null : "Cannot clear measures while underlying retrieval has not yet been set.";
			this.underlyingRetrieval.clearMeasures();
		}

		/**
		 * The key is not tracked, because the whole result always comes from the underlying
		 * retrieval whether or not it is cacheable.
		 */
		@Override
		public void addNonCacheableElement(final IAggregatesCache.IAggregatesCacheKey key) {
			// A primitive retrieval's result always comes from its underlying retrieval so we don't have to do anything.
		}

		@Override
		protected void computeSafely() throws Throwable {
			// Starts the elapsed time.
			startElapsedTimer();

			assert this.underlyingRetrieval != null : "Cannot execute while underlying retrieval has not yet been set.";
			// The underlying retrieval is executed synchronously on the current thread.
			this.underlyingRetrieval.syncExec();
		}

		@Override
		protected void completeResult(final CountedCompleter<?> caller) throws Throwable {
			// The true result is contained in the underlying retrieval's result.
			if (this.children.size() != 1) {
				throw new IxdaRoRuntimeException("A PrimitiveCacheRetrieval that does not compute its result from" +
						" the cached aggregates is supposed to use the result from its (existing and unique) child " +
						"retrieval. " + this + " has an incorrect number of children retrievals : " + this.children.size() + "\n" + this.children);
			}

			final AAggregatesRetrieval childRetrieval = (AAggregatesRetrieval) this.children.get(0);

			// The child's result is adopted as this retrieval's own result before the parent class
			// writes cacheable entries.
			setRawResult(childRetrieval.getResult());
			super.completeResult(caller);
		}

		@Override
		public IInternalAggregatesRetrievalResult getFullResult() {
			return getRawResult();
		}

		@Override
		public IHierarchicalMapping getHierarchicalMapping() {
			return this.underlyingRetrieval.getHierarchicalMapping();
		}

		@Override
		public void tryComplete(final IInternalAggregatesRetrievalResult result) {
			setRawResult(result);
			this.tryComplete();
		}

		@Override
		protected void onCancelledComputation(final Throwable t) {
			// Even when cancelled, the underlying retrieval is still run so that retrievals
			// waiting on it are released.
			this.underlyingRetrieval.syncExec();
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append(this.getClass().getSimpleName() + ": [ location = " + getLocation());

			builder.append(", measures = ");
			if (this.underlyingRetrieval == null) {
				builder.append("NO UNDERLYING RETRIEVAL");
			} else {
				final Collection<? extends IMeasureMember> measures = getMeasures();
				// getMeasures cannot return null here, because the underlying retrieval is set in
				// this branch.
				if (measures.isEmpty()) {
					builder.append("NONE");
				}
				final Iterator<? extends IMeasureMember> iterator = measures.iterator();
				while (iterator.hasNext()) {
					builder.append(iterator.next());
					if (iterator.hasNext()) {
						builder.append(", ");
					}
				}
			}
			builder.append("]");
			return builder.toString();
		}

		@Override
		protected IInternalAggregatesRetrievalResult getCacheableResult(
				final IInternalAggregatesRetrievalResult result,
				final IMeasureMember measure) {
			// Each cache entry holds only its own measure. It is restricted and then passed
			// through clonePrimitives before being stored.
			return result.restrictToMeasures(Collections.singleton(measure)).clonePrimitives();
		}

		@Override
		public Collection<AAggregatesRetrieval> getSubtaskRetrievalsToPrint() {
			final Collection<AAggregatesRetrieval> subtaskRetrievals = super.getSubtaskRetrievals();
			for (final Iterator<AAggregatesRetrieval> it = subtaskRetrievals.iterator(); it.hasNext(); ) {
				final AAggregatesRetrieval retr = it.next();
				// Cache writer subtasks are left out of the printed tree. The instanceof test
				// already excludes null.
				if (retr != null && retr instanceof PrimitiveCacheAggregatesWriter) {
					it.remove();
				}
			}
			return subtaskRetrievals;
		}

		@Override
		public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
			final Set<IAggregatesRetrievalDescription> measureDependencies = new HashSet<>();
			// One dependency is declared per measure of the underlying retrieval, all at this
			// location and plan filter.
			this.underlyingRetrieval.getMeasures().forEach((measure)->{
				measureDependencies.add(new AggregatesRetrievalDefinition(
						this.location,
						this.executionPlan.getFilter(),
						measure));
			});
			return measureDependencies;
		}

		@Override
		public Set<IAggregatesRetrieval> getContributingChildren() {
			return Collections.singleton(this.underlyingRetrieval);
		}
	}

	/**
	 * Retrieval used to gracefully handle the aggregates computation. If the aggregates are already computed, it simply
	 * returns the result from the cache. Else, is gets them from a retrieval that it delegates to.
	 */
	protected class PostProcessedCacheRetrieval extends CacheRetrieval implements IPostProcessedRetrieval {

		/** UID */
		private static final long serialVersionUID = 1L;

		/** The measure to get the results of. */
		protected final IPostProcessedMeasure measure;
		/** The post-processor to apply. */
		protected final IPostProcessor postProcessor;
		/** The retrieval to depend on when the result is part of the cache. */
		protected IPostProcessedRetrieval underlyingRetrieval;

		/**
		 * Constructs a new cache retrieval.
		 *
		 * @param executionPlan the execution plan in which this retrieval is performed
		 * @param parent the parent of this retrieval
		 * @param location the location for which we compute the aggregates
		 * @param measure the post-processed measure for which we compute the aggregates
		 * @param postProcessor the post-processor to apply
		 * @param cache the cache in which we get the aggregates
		 * @param queryContext the context of the query
		 */
		public PostProcessedCacheRetrieval(
				final ExecutionPlan executionPlan,
				final CancellableCountedCompleter<?> parent,
				final IScopeLocation location,
				final IPostProcessedMeasure measure,
				final IPostProcessor postProcessor,
				final IAggregatesCache<ICachedAggregates> cache,
				final QueryContext queryContext) {
			super(parent, executionPlan, location, cache, queryContext);
			this.measure = measure;
			this.postProcessor = postProcessor;
		}

		/**
		 * Sets the retrieval that will produce the result for the cacheRetrieval.
		 *
		 * @param retrieval The retrieval that gets the result when it cannot be found in the cache.
		 */
		public void setUnderlyingRetrieval(final IPostProcessedRetrieval retrieval) {
			this.underlyingRetrieval = retrieval;
		}

		@Override
		public IPostProcessor getPostProcessor() {
			return this.postProcessor;
		}

		@Override
		public IPostProcessedMeasure getMeasure() {
			return this.measure;
		}

		@Override
		public Collection<? extends IPostProcessedMeasure> getMeasures() {
			return Collections.singleton(this.measure);
		}

		@Override
		public void addElement(final IAggregatesCache.IAggregatesCacheKey key) {
			// A key for another measure, location or filter is rejected before it can be
			// registered on this retrieval.
			checkKey(key);
			super.addElement(key);
		}

		@Override
		public void addNonCacheableElement(final IAggregatesCache.IAggregatesCacheKey key) {
			// Non-cacheable keys are only validated. Nothing is recorded because the result always
			// comes from the underlying retrieval.
			checkKey(key);
		}

		/**
		 * Checks that the key corresponds to this retrieval.
		 *
		 * @param key the key to check
		 */
		protected void checkKey(final IAggregatesCache.IAggregatesCacheKey key) {
			final IPostProcessedMeasure measure = this.measure;
			final ILocation location = this.location;
			final ICubeFilter filter = getFilter();
			// Filters are compared with Objects.equals, so two null filters match.
			if (!(key.getMeasure().equals(measure)
					&& key.getLocation().equals(location)
					&& Objects.equals(key.getFilter(), filter))) {
				throw new IxdaRoRuntimeException("The key for measure " + key.getMeasure() + ", location " +
						key.getLocation() + " and filter " + key.getFilter()
						+ " does not match the associated retrieval for measure " + measure + ", location " + location + " and filter "
						+ filter);
			}
		}

		@Override
		protected void computeSafely() {
			this.underlyingRetrieval.syncExec();
		}

		@Override
		protected void completeResult(final CountedCompleter<?> caller) throws Throwable {
			// Starts the elapsed time.
			startElapsedTimer();
			setRawResult(this.underlyingRetrieval.getResult());
			stopElapsedTimer();
			super.completeResult(caller);
		}

		@Override
		protected void onCancelledComputation(final Throwable t) {
			this.underlyingRetrieval.syncExec();
		}

		@Override
		protected IInternalAggregatesRetrievalResult getCacheableResult(
				final IInternalAggregatesRetrievalResult result,
				final IMeasureMember measure) {
			// Unlike the primitive case, the restricted result is stored without clonePrimitives.
			return result.restrictToMeasures(Collections.singleton(measure));
		}

		@Override
		public Set<IAggregatesRetrieval> getContributingChildren() {
			return Collections.singleton(this.underlyingRetrieval);
		}

		@Override
		public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
			// A single description is built holding all measures of the underlying retrieval.
			return Collections.singleton(new AggregatesRetrievalDefinition(
					this.location,
					this.executionPlan.getFilter(),
					this.underlyingRetrieval.getMeasures()));
		}

		@Override
		public void addChild(final CancellableCountedCompleter<?> child) {
			// A child added after the delegate is set also gets the delegate as a parent, unless
			// it already has it. Children added earlier are left unchanged.
			super.addChild(child);
			if (child instanceof AAggregatesRetrieval) {
				final AAggregatesRetrieval childRetr = (AAggregatesRetrieval) child;
				if (this.underlyingRetrieval != null && !childRetr.getParents().contains(this.underlyingRetrieval)) {
					childRetr.addParentRetrieval((CancellableCountedCompleter) this.underlyingRetrieval);
				}
			}
		}
	}

	/**
	 * {@link IAggregatesCache} Status enum.<br>
	 */
	public enum CachedAggregatesStatus {
		/** The cache value can be used */
		VALID,
		/** The cache value is being computed by the same query */
		SAME_QUERY,
		/** The cache entry is not used */
		INVALID
	}

}
