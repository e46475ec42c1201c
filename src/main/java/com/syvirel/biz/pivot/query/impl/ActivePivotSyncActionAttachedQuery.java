package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.fwk.IxdaRoException;
import com.ixdaro.query.impl.ASyncAttachedQuery;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.fwk.query.QueryException;

/**
 * Runs the action of an {@link ActivePivotSyncActionQuery} on a version of a pivot.
 *
 * @param <T> the type of the result of the action
 */
public class ActivePivotSyncActionAttachedQuery<T>
		extends ASyncAttachedQuery<T, IActivePivotVersion, ActivePivotSyncActionQuery<T>> {

	/**
	 * @param query the query
	 * @param session the version of the pivot
	 */
	public ActivePivotSyncActionAttachedQuery(ActivePivotSyncActionQuery<T> query, IActivePivotVersion session) {
		super(query, session);
	}

	@Override
	public T execute() throws QueryException {
		try {
			return originatingQuery.getAction().run(session);
		} catch (QueryException e) {
			throw e;
		} catch (IxdaRoException e) {
			throw new QueryException(originatingQuery, e);
		}
	}

}
