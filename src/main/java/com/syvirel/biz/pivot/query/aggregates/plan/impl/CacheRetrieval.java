package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveAction;
import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IBufferedCellSetWriter;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache.IAggregatesCacheKey;
import com.syvirel.biz.pivot.query.aggregates.IBufferedCellSetWriterFactory;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.ITransientCachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.impl.CachedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.impl.QueryContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;

/**
 * Transient data retrieved from an aggregates cache.
 */
abstract class CacheRetrieval extends AAggregatesRetrieval implements ITransientCachedAggregates {
	/** UID */
	protected static final long serialVersionUID = 1L;

	/** Keys requested in this retrieval. */
	protected final Set<IAggregatesCacheKey> keys = new HashSet<>();

	/** Cache from which we retrieve data (also allows to register data to the cache). */
	protected final IAggregatesCache<ICachedAggregates> cache;

	/** The query context of this retrieval */
	protected final QueryContext queryContext;

	/**
	 * Constructor.
	 *
	 * @param parent
	 * @param executionPlan
	 * @param scope
	 * @param cache
	 * @param queryContext the context of the query for which the retrieval is used.
	 */
	protected CacheRetrieval(final CancellableCountedCompleter<?> parent, final ExecutionPlan executionPlan, final IScopeLocation scope, final IAggregatesCache<ICachedAggregates> cache, final QueryContext queryContext) {
		// Only the location, cache and query context are set here. The cache keys are added
		// afterwards through addElement.
		super(parent, executionPlan, scope, 0);
		this.cache = cache;
		this.queryContext = queryContext;
	}

	/**
	 * Registers a key to this retrieval.
	 * All keys must be on the same scope otherwise an {@link IllegalArgumentException} is thrown.
	 *
	 * @param key
	 */
	public void addElement(IAggregatesCacheKey key) {
		// A key on another location is rejected outright, whatever the assertion setting.
		if (!key.getLocation().equals(getLocation())) {
			throw new IllegalArgumentException("All keys for the CacheRetrieval must be of scope "
					+ getLocation() + " : trying to add key with location " + key.getLocation());
		}
		// The filter check runs only when assertions are enabled. Without them, a key with a
		// different filter is accepted.
		assert Objects.equals(key.getFilter(), getFilter()) : "All keys for the CacheRetrieval must be of filter " + getFilter()
				+ " : trying to add key with filter " + key.getFilter();
		// keys is a HashSet, so adding an equal key twice stores it once and maintains it once.
		this.keys.add(key);
	}

	/**
	 * Registers a non-cacheable element.
	 *
	 * @param key The key that cannot be cached for this retrieval.
	 */
	public abstract void addNonCacheableElement(IAggregatesCacheKey key);

	/**
	 * Maintains the cache with the keys of this retrieval.
	 * The maintenance is forked when running in a fork-join pool, and done in-thread otherwise.
	 *
	 */
	protected void doCacheMaintenanceAsync() {
		// The cache maintenance is only required if the retrieval is not empty
		if (getMeasures() != null && !getMeasures().isEmpty()) {
			final MaintainCacheProcedure cacheMaintenance = new MaintainCacheProcedure();
			// Inside a fork-join pool the maintenance is forked, so the caller can complete
			// without waiting for it. Outside a pool it runs in the calling thread and is finished
			// before this method returns.
			if(ForkJoinTask.inForkJoinPool()) {
				cacheMaintenance.fork();
			} else {
				cacheMaintenance.invoke();
			}
		}
	}

	@Override
	public int getComputingQueryId() {
		return this.queryContext.getQueryId();
	}

	/**
	 * Returns the size / number of elements contained in the cache retrieval.
	 *
	 * @return The size
	 */
	@Override
	public int getSize() {
		// Always 0, however many keys are registered.
		return 0;
	}

	@Override
	public IInternalAggregatesRetrievalResult combinePrimitives(IMeasureMember measure, IInternalAggregatesRetrievalResult resultToCombineWith) {
		final IInternalAggregatesRetrievalResult result = getResult();
		if (result == null) {
			// With no result of its own, this retrieval adds nothing and the other result is
			// returned unchanged.
			return resultToCombineWith;
		}
		// Only the requested measure is merged, so other measures held in this result do not leak
		// into the combined result.
		final IInternalAggregatesRetrievalResult restrictedRetrievalResult = result.restrictToMeasures(Collections.singleton(measure));
		return resultToCombineWith.mergeByCopying(restrictedRetrievalResult);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void writeResult(final IMeasureMember measure, final IBufferedCellSetWriterFactory writerFactory) {
		final IInternalAggregatesRetrievalResult result = getResult();
		if (result == null) {
			return;
		}
		final IBufferedCellSetWriter cellSetWriter = writerFactory.createBufferedCellSetWriter(getLocation(), measure);
		final int measureId = result.getMeasureId(measure.getName());
		// Only the column of the requested measure is iterated. The procedure always returns true,
		// so every point is written.
		result.forEachPoint(new int[] { measureId }, new IPointProcedure() {
			@Override
			public boolean execute(IPointLocationReader pointReader, int rowId) {
				cellSetWriter.write(pointReader, result.read(rowId, measureId));
				return true;
			}

		});
	}

	@Override
	@SuppressWarnings("unchecked")
	public void contributeToRetrieval(IPostProcessedMeasure measure, ICompletablePostProcessedRetrievalResultWriter writer) {
		final IInternalAggregatesRetrievalResult retrievalResult = getResult();
		if (retrievalResult == null || retrievalResult.isEmpty()) {
			return;
		}
		// -1 means the measure is not part of this result, so there is nothing to contribute.
		if (retrievalResult.getMeasureId(measure.getName()) == -1) {
			return;
		}
		writer.contribute(retrievalResult);
	}

	@Override
	protected void completeResult(CountedCompleter<?> caller) throws Throwable {
		// Maintenance is started before completing. When it is forked, it may still be running
		// after this retrieval is complete.
		doCacheMaintenanceAsync();
		quietlyComplete();
	}

	/**
	 * Add a new entry to this {@link IAggregatesCache}.
	 * @param key
	 */
	protected void addToCache(IAggregatesCacheKey key) {
		final ICachedAggregates cachedResult = new CachedAggregatesRetrievalResult(queryContext.getQueryId(), getCacheableResult(getResult(), key.getMeasure()), key.getMeasure());
		this.cache.put(key, cachedResult, cachedResult.getSize(), this);
	}

	/**
	 * @param result The result to add to the cache
	 * @param measure The measure to cache as key
	 * @return The result to cache.
	 * Might not include all the aggregates for the given {@link #queryContext}.
	 * Must include at least the measured requested by the key.
	 */
	protected abstract IInternalAggregatesRetrievalResult getCacheableResult(IInternalAggregatesRetrievalResult result, IMeasureMember measure);

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName() + ": [");
		// With no keys, the location, filter and measures are printed instead of the key list.
		if (keys == null || keys.isEmpty()) {
			builder.append("NONE");
			builder.append(" ").append(getLocation())
			.append(" ").append(getFilter()).append(" ").append(getMeasures());
		} else {
			for (final IAggregatesCacheKey key : keys) {
				builder.append("(").append(key.getLocation()).append(",").append(key.getMeasure().getName()).append(",").append(key.getFilter()).append(") ");
			}
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Puts the keys of this retrieval into the {@link #cache} (or removes them when the cache has no capacity),
	 * under a read lock on the cache, and stops as soon as the cache version differs from the query's one.
	 */
	protected class MaintainCacheProcedure extends CancellableRecursiveAction {

		private static final long serialVersionUID = 1L;

		/**
		 * (keysProcessed & 255) == 255 is true for 255, 511, 767 and so on, so interruption is
		 * checked once every 256 keys.
		 */
		private static final int mask = 255;

		@Override
		protected void compute() {
			// The read lock is held for the whole loop. The finally block releases it on every
			// exit: a discarded cache, a version change, or an interruption exception.
			CacheRetrieval.this.cache.acquireReadLock();

			try {
				// First check that the cache is not invalidated
				if (CacheRetrieval.this.cache.isDiscarded()) {
					return;
				}

				final int cacheCapacity = CacheRetrieval.this.cache.getCapacity();
				// The version is taken from the query, not the cache. If the cache version has
				// already moved on, the first loop pass returns and nothing is written.
				final long maintainedCacheVersion = CacheRetrieval.this.queryContext.getCacheVersion();

				int keysProcessed = 0;
				for(final IAggregatesCacheKey key : CacheRetrieval.this.keys) {

					// Periodically check for thread interruption
					if((keysProcessed++ & mask) == mask) {
						InterruptionUtil.checkInterruption();
					}

					// Ensure the result is still for the current cache version
					if(CacheRetrieval.this.cache.getCacheVersion() != maintainedCacheVersion) {
						// Keys handled before the version change stay in the cache, and the
						// remaining keys are skipped.
						return;
					}

					// With a capacity of 0 or less, the keys are removed rather than added.
					if(cacheCapacity > 0) {
						addToCache(key);
					} else {
						cache.remove(key);
					}
				}
			}finally {
				CacheRetrieval.this.cache.releaseReadLock();
			}
		}

	}
}
