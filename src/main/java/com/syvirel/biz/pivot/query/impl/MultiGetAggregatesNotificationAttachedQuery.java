package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.query.impl.ASyncAttachedQuery;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.IMultiGetAggregatesNotificationQuery;
import com.syvirel.fwk.query.QueryException;
import gnu.trove.list.array.TIntArrayList;
import java.util.List;

/**
 * Runs the queries of a {@link IMultiGetAggregatesNotificationQuery} on a version of a pivot, and
 * gives the indexes of those that have results.
 */
public class MultiGetAggregatesNotificationAttachedQuery
		extends ASyncAttachedQuery<int[], IActivePivotVersion, IMultiGetAggregatesNotificationQuery> {

	/**
	 * @param query the query
	 * @param session the version of the pivot
	 */
	public MultiGetAggregatesNotificationAttachedQuery(IMultiGetAggregatesNotificationQuery query, IActivePivotVersion session) {
		super(query, session);
	}

	@Override
	public int[] execute() throws QueryException {
		final TIntArrayList withResults = new TIntArrayList();
		final List<IGetAggregatesQuery> queries = originatingQuery.getQueries();
		for (int i = 0; i < queries.size(); i++) {
			final ICellSet result = session.execute(queries.get(i));
			if (result != null && !result.isEmpty()) {
				withResults.add(i);
			}
		}
		return withResults.toArray();
	}

}
