package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;
import java.util.Collection;

/**
 * A continuous query on a pivot: a query whose results are kept up to date, its listeners being
 * told of each update.
 *
 * @param <R> the type of the results
 * @param <U> the type of the updates
 */
public interface IActivePivotContinuousQuery<R, U extends IContinuousQueryUpdate<R>> extends IContinuousQuery<R, U> {

	/**
	 * @return the query kept up to date
	 */
	IQuery<R> getQuery();

	/**
	 * @return the listeners of the updates
	 */
	Collection<IContinuousQueryListener<R, U>> getListeners();

	/**
	 * @return the current results, computed in the context of the query
	 * @throws QueryException if the query fails
	 */
	R currentView() throws QueryException;

	/**
	 * @return whether the new results are pushed to the listeners, rather than only the impacted
	 *         locations
	 */
	boolean isPushEnabled();

}
