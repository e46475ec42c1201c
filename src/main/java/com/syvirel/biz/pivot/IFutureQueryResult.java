package com.syvirel.biz.pivot;

import com.syvirel.fwk.query.QueryException;

import java.util.concurrent.Future;

/**
 * A specialized {@link Future} representing a query submitted for execution in the
 * {@link IActivePivotQueryExecutor}.
 *
 */
public interface IFutureQueryResult<ResultT> extends Future<ResultT> {

	/**
	 * Cube of this query
	 * @return the pivot
	 */
	IActivePivotVersion getPivot();

	/**
	 * Get the result of a query if the queries time limit is not exceeded.
	 *
	 * @return The result of the query
	 * @throws QueryException if the queries execution time limit is reached
	 */
	ResultT getWithQueriesTimeLimit() throws QueryException;

	/**
	 * Schedule a potential timeout of the query.
	 */
	void scheduleTimeout();
}
