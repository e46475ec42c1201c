package com.selsaren.pivot.cube.provider;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * Interface for an aggregate provider.
 *
 */
public interface IAggregateProvider {

	/** Identifier generator. */
	static LongSupplier ID_GENERATOR = new LongSupplier() {

		/** Atomic long identifier used for thread safe incrementation. */
		private final AtomicLong nextId = new AtomicLong();

		// There is one generator for the whole JVM, because static fields of an interface are
		// shared. Every implementation therefore draws from the same sequence, and no two calls
		// get the same id.
		@Override
		public long getAsLong() {
			// incrementAndGet returns the value after the increment, so the first id handed out is
			// 1 and never 0. The atomic update keeps ids distinct even under concurrent calls.
			return nextId.incrementAndGet();
		}
	};

	/**
	 * Returns the type of this aggregate provider.
	 *
	 * @return the type of this aggregate provider
	 */
	String getType();

	/**
	 * @return the hierarchical mapping.
	 */
	IHierarchicalMapping getHierarchicalMapping();

	/**
	 * Creates {@link IAggregateProviderExecutionContext} required to make retrievals on this provider.
	 *
	 * @param task The cancellable task, which will be set as parent task of the retrievals.
	 * @param filter The cube filter applied on every retrieval.
	 * @return {@link IAggregateProviderExecutionContext}
	 */
	public IAggregateProviderExecutionContext createExecutionContext(
			CancellableCountedCompleter<?> task,
			ICubeFilter filter);

	/**
	 * Expands a result with locations from the provider.
	 *
	 * @param result Result to expand.
	 * @param baseScopeLocation Base location used for expansion.
	 *
	 * @return the expanded result or a new one
	 */
	public IInternalAggregatesRetrievalResult expandResult(
			IInternalAggregatesRetrievalResult result,
			IScopeLocation baseScopeLocation);

	/**
	 * @return the context of the provider.
	 */
	@SuppressWarnings("javadoc")
	IActivePivotContext getContext();

}
