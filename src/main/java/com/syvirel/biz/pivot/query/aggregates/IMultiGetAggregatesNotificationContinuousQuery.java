package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.query.IActivePivotContinuousQuery;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.biz.pivot.query.IMultiGetAggregatesNotificationQuery;

/**
 * {@link IActivePivotContinuousQuery Continuous query} evaluating an aggregates query over several
 * {@link IMultiVersionActivePivot} locations, and returning only a set of PivotIds and
 * {@link IQueryPlan query plan}.
 * 
 */
public interface IMultiGetAggregatesNotificationContinuousQuery
		extends
			IActivePivotContinuousQuery<int[], IContinuousQueryUpdateWithBranches<int[]>> {

	/**
	 * @return the underlying query
	 */
	IMultiGetAggregatesNotificationQuery getUnderlyingQuery();

}
