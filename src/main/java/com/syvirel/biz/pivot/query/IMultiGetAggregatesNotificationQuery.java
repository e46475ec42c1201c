package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.query.IQuery;
import java.util.List;

/**
 * A group of GetAggregates queries whose result is the indexes, in the group, of the queries that
 * have results. Continuously, the indexes are those of the queries whose results change.
 */
public interface IMultiGetAggregatesNotificationQuery extends IQuery<int[]> {

	/**
	 * @return the id of the pivot, may be {@code null} for the pivot the query is given to
	 */
	String getPivotId();

	/**
	 * @return the queries of the group
	 */
	List<IGetAggregatesQuery> getQueries();

}
