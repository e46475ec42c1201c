/*
 * Runs an attached query bound to a pivot version by blocking on its asynchronous form: subclasses
 * supply executeAsync, and execute hands it a completion hook, waits on that hook, then reads the
 * returned future.
 */
package com.ixdaro.query.impl;

import com.ixdaro.query.IAsyncAttachedQuery;
import com.selsaren.concurrent.impl.CompletionSync;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.query.impl.AAttachedQuery;

import java.util.concurrent.Future;

public abstract class AAsyncAttachedQuery<ResultT, QueryT extends IQuery<ResultT>>
  extends AAttachedQuery<ResultT, IActivePivotVersion, QueryT>
  implements IAsyncAttachedQuery<ResultT> {

  protected AAsyncAttachedQuery(final QueryT originatingQuery, final IActivePivotVersion pivotVersion) {
    super(originatingQuery, pivotVersion);
  }

  /**
   * @return the pivot version the query is attached to
   */
  public IActivePivotVersion getSession() {
    return session;
  }


  @Override
  public final ResultT execute() throws QueryException {
    try {
      // use a completion-only hook (no handle, no task) and wait
      final CompletionSync sync = new CompletionSync();

      // The sync is passed as the parent task, and the future is taken before waiting so its
      // result can be read once the sync returns.
      Future<ResultT> future = executeAsync(sync);

      sync.invoke();  // come back when everything is complete

      return future.get();
    } catch (InterruptedException ex) {
      // Restores the interrupt flag that catching the exception cleared, so callers further up can
      // still see the interruption.
      Thread.currentThread().interrupt();
      throw new QueryException(originatingQuery, ex);
    } catch (Exception ex) {
      // Any other failure, including a QueryException thrown by executeAsync itself, is wrapped in
      // a new QueryException tied to the originating query.
      throw new QueryException(originatingQuery, ex);
    }
  }
}
