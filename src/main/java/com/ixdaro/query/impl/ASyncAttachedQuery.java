/*
 * Gives a query that only runs synchronously the asynchronous query interface; subclasses
 * implement execute, and executeAsync is a blocking adapter over it.
 */
package com.ixdaro.query.impl;

import com.ixdaro.query.IAsyncAttachedQuery;
import com.selsaren.concurrent.impl.FutureValue;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.query.impl.AAttachedQuery;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

public abstract class ASyncAttachedQuery<ResultT, SessionT, QueryT extends IQuery<ResultT>>
  extends AAttachedQuery<ResultT, SessionT, QueryT>
  implements IAsyncAttachedQuery<ResultT> {

  protected ASyncAttachedQuery(final QueryT originatingQuery, final SessionT session) {
    super(originatingQuery, session);
  }


  /**
   * The query runs fully on the calling thread before this returns, so the future only wraps a
   * finished result and any QueryException is thrown here rather than through the future.
   */
  @Override
  public final Future<ResultT> executeAsync(CountedCompleter<?> parent) throws QueryException {
    // emulate a non asynchronous execute
    return new FutureValue<>(execute());
  }
}
