package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.biz.pivot.query.IMultiGetAggregatesNotificationQuery;
import com.syvirel.biz.pivot.query.aggregates.IMultiGetAggregatesNotificationContinuousQuery;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

/**
 * The continuous version of a {@link IMultiGetAggregatesNotificationQuery}: its listeners are told
 * which queries of the group see their results change.
 */
public class MultiGetAggregatesNotificationContinuousQuery
		extends AActivePivotContinuousQuery<int[], IContinuousQueryUpdateWithBranches<int[]>>
		implements IMultiGetAggregatesNotificationContinuousQuery {

	/** The group of queries. */
	protected final IMultiGetAggregatesNotificationQuery multiQuery;

	/**
	 * @param name the name of the continuous query
	 * @param query the group of queries
	 * @param pivot the pivot
	 * @param selectionSession the selection of the pivot
	 */
	public MultiGetAggregatesNotificationContinuousQuery(
			String name,
			IQuery<int[]> query,
			IMultiVersionActivePivot pivot,
			IActivePivotSchemaSelectionSession selectionSession) {
		super(name, query, pivot);
		if (!(query instanceof IMultiGetAggregatesNotificationQuery)) {
			throw new IllegalArgumentException("Unexpected query " + query + ". It must implement "
					+ IMultiGetAggregatesNotificationQuery.class.getSimpleName());
		}
		this.multiQuery = (IMultiGetAggregatesNotificationQuery) query;
	}

	@Override
	protected void register() {
		pivot.getAggregatesContinuousQueryEngine().register(this);
	}

	@Override
	protected void unregister() {
		pivot.getAggregatesContinuousQueryEngine().unregister(this);
	}

	@Override
	public int[] currentView() throws QueryException {
		setUpUserContexts();
		try {
			return pivot.execute(query);
		} finally {
			clearUserContexts();
		}
	}

	@Override
	public String getType() {
		return MultiGetAggregatesNotificationQuery.PLUGIN_KEY;
	}

	@Override
	public IMultiGetAggregatesNotificationQuery getUnderlyingQuery() {
		return multiQuery;
	}

}
