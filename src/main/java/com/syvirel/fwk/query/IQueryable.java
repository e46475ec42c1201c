package com.syvirel.fwk.query;

import java.util.Set;

/**
 * A component that executes queries.
 */
public interface IQueryable {

	/**
	 * Executes a query.
	 *
	 * @param query The query
	 * @return The result of the query
	 * @throws UnsupportedQueryException if the type of the query is not supported
	 * @throws QueryException if the execution fails
	 */
	public <ResultT> ResultT execute(IQuery<ResultT> query) throws UnsupportedQueryException, QueryException;

	/**
	 * @return The types of the supported queries
	 */
	public Set<String> getSupportedQueries();

}
