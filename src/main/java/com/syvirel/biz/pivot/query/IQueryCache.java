package com.syvirel.biz.pivot.query;

import com.ixdaro.database.api.IDatabaseVersion;
import com.syvirel.biz.pivot.context.ITransientContextValue;
import com.syvirel.biz.pivot.query.impl.QueryCache;
import java.util.concurrent.ConcurrentMap;

/**
 * A cache shared by the computations of one query, placed in its context: it pins the versions
 * the query reads.
 */
public interface IQueryCache extends ITransientContextValue, ConcurrentMap<Object, Object> {

	/**
	 * Creates the cache of a query.
	 *
	 * @param activePivotEpoch the epoch of the pivot the query reads
	 * @param databaseVersion the database version the query reads
	 * @param topLevelQuery the id of the top level query, {@code -1} if unknown
	 * @return the cache
	 */
	static IQueryCache create(long activePivotEpoch, IDatabaseVersion databaseVersion, long topLevelQuery) {
		return new QueryCache(activePivotEpoch, databaseVersion, topLevelQuery);
	}

	/**
	 * @return the epoch of the pivot the query reads
	 */
	long getActivePivotEpoch();

	/**
	 * @return the database version the query reads, may be {@code null}
	 */
	IDatabaseVersion getDatabaseVersion();

}
