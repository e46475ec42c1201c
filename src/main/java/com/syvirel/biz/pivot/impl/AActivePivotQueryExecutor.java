/*
 * Runs an attached query asynchronously inside a tracing span named after the concrete executor
 * class, and records any failure on that span before rethrowing it.
 */
package com.syvirel.biz.pivot.impl;

import com.ixdaro.query.IAsyncAttachedQuery;
import com.ixdaro.tracing.impl.Tracing;
import com.syvirel.biz.pivot.IActivePivotQueryExecutor;
import com.syvirel.fwk.query.QueryException;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

import org.springframework.cloud.sleuth.ScopedSpan;

public abstract class AActivePivotQueryExecutor implements IActivePivotQueryExecutor {

	@Override
	public <T> Future<T> executeAsync(CountedCompleter<?> parent, IAsyncAttachedQuery<T> attachedQuery) throws QueryException {
		final ScopedSpan span = Tracing.getTracer().startScopedSpan(this.getClass().getSimpleName());
		try {
			return attachedQuery.executeAsync(parent);
		} catch(Exception e) {
			span.error(e);
			throw e;
		}
		finally {
			// The span ends as soon as executeAsync returns, so it covers starting the query, not
			// the completion of the returned future.
			span.end();
		}
	}

}
