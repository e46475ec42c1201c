package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

/**
 * Raised when the execution of a query is stopped by its cancellation.
 */
public class QueryCancellationException extends QueryException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param query the query
	 */
	public QueryCancellationException(IQuery<?> query) {
		super(query, "The query was stopped by its cancellation.");
	}

	/**
	 * @param query the query
	 * @param cause the cause
	 */
	public QueryCancellationException(IQuery<?> query, Throwable cause) {
		super(query, "The query was stopped by its cancellation.", cause);
	}

}
