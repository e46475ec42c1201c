package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

/**
 * Raised when a query runs longer than its time limit.
 */
public class QueryTimeoutException extends QueryException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param query the query
	 * @param timeLimit the time limit, in seconds
	 */
	public QueryTimeoutException(IQuery<?> query, long timeLimit) {
		super(query, "The query did not complete within its time limit of " + timeLimit + " seconds.");
	}

	/**
	 * @param query the query
	 * @param timeLimit the time limit, in seconds
	 * @param cause the cause
	 */
	public QueryTimeoutException(IQuery<?> query, long timeLimit, Throwable cause) {
		super(query, "The query did not complete within its time limit of " + timeLimit + " seconds.", cause);
	}

}
