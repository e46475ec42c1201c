package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IInternalActivePivotAggreggatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

/**
 * Primitive aggregates retrieval whose result locations might need to be expanded to their descendants.
 */
public abstract class AExpandablePrimitiveAggregatesRetrieval extends APrimitiveAggregatesRetrieval{

	private static final long serialVersionUID = 1L;

	/** Constructor */
	protected AExpandablePrimitiveAggregatesRetrieval(final CancellableCountedCompleter<?> parent, final IExecutionPlan executionPlan, final IScopeLocation location, int datastorePartition) {
		super(parent, executionPlan, location, datastorePartition);
	}


	/**
	 * Expands the result within the context ensured by the retriever, restoring the
	 * previous context afterwards.
	 *
	 * @param result the retrieval result
	 * @param scope the locations to expand
	 * @return the expanded retrieval result
	 */
	protected IInternalAggregatesRetrievalResult expandContextually(final IInternalAggregatesRetrievalResult result, final IScopeLocation scope) {
		final IInternalActivePivotAggreggatesRetriever retriever = this.executionPlan.getRetriever();
		// ensureContext returns the previous context. It is restored in finally, so an exception
		// from expandResult still puts it back.
		final IContextSnapshot oldContext = retriever.ensureContext();
		try {
			return expandResult(result, scope);
		} finally {
			retriever.restoreContext(oldContext);
		}
	}

	/**
	 * Expand a result by adding the results of the descendants of some locations.
	 *
	 * @param result   The result to expand.
	 * @param location The locations to expand.
	 * @return the expanded result.
	 */
	protected abstract IInternalAggregatesRetrievalResult expandResult(final IInternalAggregatesRetrievalResult result, final IScopeLocation location);
}
