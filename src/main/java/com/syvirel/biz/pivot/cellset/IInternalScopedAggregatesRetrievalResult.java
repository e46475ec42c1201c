package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;

/**
 * Extension to {@link IScopedAggregatesRetrievalResult} containing private (package-only) or
 * internal (expert) methods.
 */
public interface IInternalScopedAggregatesRetrievalResult extends IScopedAggregatesRetrievalResult {

	/**
	 * Narrows the parent's return type to IInternalAggregatesRetrievalResult, so internal callers
	 * reach the expert methods without a cast. The parent's IllegalArgumentException contract for
	 * a missing scope and filter still applies.
	 */
	@Override
	IInternalAggregatesRetrievalResult getResult(ILocation scope, ICubeFilter ttlFilter);

	/**
	 * Procedure for visiting internal retrieval result that contain precalculated contribution values.
	 * Depending on the procedure implementation, those contributions can be reduced (for different
	 * reasons), have their measures filtered... If the internal result is the only one of the scoped
	 * retrieval result, the procedure is not be called: instead, the procedure composition explained
	 * in {@link IScopedAggregatesRetrievalResult} is used.
	 */
	interface IForEachInternalResultProcedure {
		/**
		 * Executes the procedure against a retrieval result.
		 *
		 * @param result the internal result to visit
		 */
		void execute(IInternalAggregatesRetrievalResult result);
	}

	/**
	 * Executes a procedure against each internal retrieval result that contain precalculated
	 * contribution values.
	 *
	 * @param procedure
	 *            the procedure to execute
	 */
	void forEachInternalResult(IForEachInternalResultProcedure procedure);
}
