/*
 * Retrieves primitive aggregates for one partition of a bitmap-indexed aggregate provider. The
 * work is deferred: computeSafely does nothing, and completeResult asks the underlying
 * IndexedAggregateProviderVersion for aggregates over the standard scope, using the stored
 * execution context and the plan's result tracker factory. Result expansion, the hierarchical
 * mapping and the thread pool are all taken from the same provider partition. Whether the task
 * forks or runs inline depends on its pending count and the pool of the calling thread.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderPartitionVersion;
import com.selsaren.pivot.cube.provider.IIndexedAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.bitmap.impl.AIndexedAggregateProviderBase;
import com.selsaren.pivot.cube.provider.bitmap.impl.IndexedAggregateProviderVersion;
import com.selsaren.pool.IMixedWorkloadPool;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * A subtask that handles the retrieval of one partition. It wraps a delegate partition, which can be considered as the
 * actual implementation of the retrieval.
 *
 *
 */
public class BitmapPrimitiveAggregatesRetrieval<IndexT extends IBitmapIndex> extends AExpandablePrimitiveAggregatesRetrieval {

	private static final long serialVersionUID = 1L;

	/**
	 * Its underlying version is cast, unchecked, to IndexedAggregateProviderVersion of IndexT in
	 * both completeResult and expandResult.
	 */
	protected final ISquashableAggregateProviderPartitionVersion providerPartition;
	protected final IIndexedAggregateProviderExecutionContext executionContext;
	/**
	 * Read only by the assertion in completeResult, which expects it to be the same object as
	 * location.
	 */
	protected final IScopeLocation executionScope;
	protected final StandardScopeLocation standardScope;

	/**
	 * Constructor
	 */
	public BitmapPrimitiveAggregatesRetrieval(
			CancellableCountedCompleter<?> parent,
			final IScopeLocation location,
			final IScopeLocation executionScope,
			final StandardScopeLocation standardScope,
			final IExecutionPlan executionPlan,
			final int partition,
			final ISquashableAggregateProviderPartitionVersion providerPartition,
			final IIndexedAggregateProviderExecutionContext executionContext) {
		super(
				parent,
				executionPlan,
				location,
				partition);

		this.providerPartition = providerPartition;
		this.executionContext = executionContext;
		this.executionScope = executionScope;
		this.standardScope = standardScope;
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return this.providerPartition.getUnderlying().getHierarchicalMapping();
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		return this.providerPartition.getThreadPool();
	}

	@Override
	public void asyncExec() {
		// decrementPendingCountUnlessZero returns the count held before the call, so the task
		// forks only when nothing was pending. For example, a count of 2 drops to 1 with no fork,
		// while a count of 0 forks right away.
		if (decrementPendingCountUnlessZero() == 0) {
			fork();
		}
	}

	@Override
	public boolean syncExec() {
		// we are already in the correct pool
		assert checkCurrentPool() : "Synchronous execute must be called only if we are already in the correct pool";
		// Runs on the calling thread instead of forking and always reports true. The assertion
		// above only holds when assertions are enabled.
		this.compute();
		return true;
	}

	/**
	 * Checks if we are in the correct pool.
	 *
	 * @return {@code true} if the current pool is the correct pool
	 */
	protected boolean checkCurrentPool() {
		final IMixedWorkloadPool mixedPool = this.getMixedWorkloadPool();

		final ForkJoinPool currentPool = ForkJoinTask.getPool();
		// Either the query pool or the transaction pool of the partition's mixed workload pool
		// counts as the correct pool.
		return currentPool == mixedPool.getQueryPool() ||
			currentPool == mixedPool.getTransactionPool();
	}

	@Override
	protected void computeSafely() throws Throwable {
		// Nothing to do here, the retrieval is done in completeResult
	}

	@Override
	protected void completeResult(CountedCompleter<?> caller) throws Throwable {
		this.startElapsedTimer();

		// With no measures, the raw result is null and the provider is never queried; the timer
		// has already been started.
		if (getMeasures().isEmpty()) {
			this.setRawResult(null);
			return;
		}

		@SuppressWarnings("unchecked")
		final IndexedAggregateProviderVersion<IndexT> underlyingProvider =
				(IndexedAggregateProviderVersion<IndexT>) this.providerPartition.getUnderlying();

		assert executionScope == this.location;
		final IInternalAggregatesRetrievalResult result = underlyingProvider.retrieveAggregatesWithoutAnalysisLevels(
				this,
				this.standardScope,
				this.executionContext,
				this.executionPlan::spawnRetrievalResultTracker);

		this.setRawResult(result);
	}

	@Override
	protected IInternalAggregatesRetrievalResult expandResult(IInternalAggregatesRetrievalResult result, IScopeLocation location) {
		@SuppressWarnings("unchecked")
		final IndexedAggregateProviderVersion<IndexT> underlyingProvider =
				(IndexedAggregateProviderVersion<IndexT>) this.providerPartition.getUnderlying();
		return underlyingProvider.expandResult(result, location);
	}

	@Override
	protected void handleNonRetrievalSubTask(CancellableCountedCompleter<?> subTask) {
		// Subtasks of type ExecutionContextTask are ignored here, and all other subtasks fall
		// through to the inherited handling.
		if(!(subTask instanceof AIndexedAggregateProviderBase.ExecutionContextTask)) {
			super.handleNonRetrievalSubTask(subTask);
		}
	}
}
