package com.ixdaro.query;

import com.syvirel.fwk.query.IAttachedQuery;
import com.syvirel.fwk.query.QueryException;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * An extension of {@link IAttachedQuery} that allows for asynchronous execution.
 *
 * @param <ResultT> the result type of the query (the same as the wrapped query)
 */
public interface IAsyncAttachedQuery<ResultT> extends IAttachedQuery<ResultT> {

  /**
   * Execute the query asynchronously.
   *
   * @param parent the parent task of the query
   * @return query result future
   */
  Future<ResultT> executeAsync(CountedCompleter<?> parent) throws QueryException;
}
