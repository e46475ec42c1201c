package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

/**
 * Raised when the execution of a query is stopped by its interruption.
 */
public class QueryInterruptionException extends QueryException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param query the query
	 */
	public QueryInterruptionException(IQuery<?> query) {
		super(query, "The query was stopped by its interruption.");
	}

	/**
	 * @param query the query
	 * @param cause the cause
	 */
	public QueryInterruptionException(IQuery<?> query, Throwable cause) {
		super(query, "The query was stopped by its interruption.", cause);
	}

}
