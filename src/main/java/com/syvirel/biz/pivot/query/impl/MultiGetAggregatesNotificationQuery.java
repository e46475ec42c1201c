package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.IMultiGetAggregatesNotificationQuery;
import com.syvirel.fwk.query.impl.AQuery;
import java.util.ArrayList;
import java.util.List;

/**
 * Default {@link IMultiGetAggregatesNotificationQuery}.
 */
public class MultiGetAggregatesNotificationQuery extends AQuery<int[]> implements IMultiGetAggregatesNotificationQuery {

	private static final long serialVersionUID = 1L;

	/** The plugin key of the query. */
	public static final String PLUGIN_KEY = "MULTI_GET_AGGREGATES";

	/** The id of the pivot. */
	protected String pivotId;
	/** The queries of the group. */
	protected List<IGetAggregatesQuery> queries = new ArrayList<>();

	/**
	 * Creates an empty group.
	 */
	public MultiGetAggregatesNotificationQuery() {
	}

	/**
	 * @param pivotId the id of the pivot
	 * @param queries the queries of the group
	 */
	public MultiGetAggregatesNotificationQuery(String pivotId, List<IGetAggregatesQuery> queries) {
		this.pivotId = pivotId;
		this.queries = queries;
	}

	@Override
	public String getPivotId() {
		return pivotId;
	}

	/**
	 * @param pivotId the id of the pivot
	 */
	public void setPivotId(String pivotId) {
		this.pivotId = pivotId;
	}

	@Override
	public List<IGetAggregatesQuery> getQueries() {
		return queries;
	}

	/**
	 * @param queries the queries of the group
	 */
	public void setQueries(List<IGetAggregatesQuery> queries) {
		this.queries = queries;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public String toString() {
		return "MultiGetAggregatesNotificationQuery [pivotId=" + pivotId + ", queries=" + queries + "]";
	}

}
