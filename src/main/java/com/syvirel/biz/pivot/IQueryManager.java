package com.syvirel.biz.pivot;

import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;

/**
 * Interface for executing queries.
 *
 */
public interface IQueryManager {

	/**
	 * Executes the given query.
	 * <p>
	 * If the query is {@link IUnderlyingResource}, it is executed on the current underlying resource so that the result (or {@link QueryException}) is the same as
	 * {@link IUnderlyingResource#useUnderlyingResource(IActivePivotVersion, java.util.concurrent.Callable)}.
	 *
	 * @param query the query to execute
	 * @param version the version in which to execute the query
	 * @return the query result
	 * @throws QueryException exception thrown during the query execution
	 */
	<ResultT> ResultT execute(final IQuery<ResultT> query, final IActivePivotVersion version) throws QueryException;

	/**
	 * Executes the given query asynchronously
	 *
	 * @param cancellableParent the {@link CountedCompleter} to attach this query to. If canceled, this future will be canceled.
	 * @param query the query to execute
	 * @param version the version in which to execute the query
	 * @return the future query result
	 * @throws QueryException exception thrown during the query execution
	 */
	<ResultT> IFutureQueryResult<ResultT> executeAsync(CountedCompleter<?> cancellableParent, final IQuery<ResultT> query, final IActivePivotVersion version)
			throws QueryException;

	/**
	 * Executes the given query asynchronously
	 *
	 * @param query the query to execute
	 * @param version the version in which to execute the query
	 * @return the future query result
	 * @throws QueryException exception thrown during the query execution
	 */
	<ResultT> CompletionStage<ResultT> executeAsync(final IQuery<ResultT> query, final IActivePivotVersion version)
			throws QueryException;

}
