package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.query.IActivePivotContinuousQuery;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;

/**
 * {@link IActivePivotContinuousQuery Continuous query} evaluating an aggregates query over an
 * {@link IMultiVersionActivePivot}.
 */
public interface IGetAggregatesContinuousQuery
		extends
			IActivePivotContinuousQuery<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>> {

	/**
	 * @return the underlying query
	 */
	IGetAggregatesQuery getUnderlyingQuery();

	/**
	 * @return the pivot on which the query will be executed.
	 */
	IMultiVersionActivePivot getPivot();

}
