package com.syvirel.biz.pivot.query;

import com.ixdaro.database.api.IDatabaseVersion;
import com.syvirel.biz.pivot.context.ITransientContextValue;
import java.util.concurrent.ConcurrentMap;

/**
 * A cache shared by the computations of one query, placed in its context: it pins the versions
 * the query reads.
 */
public interface IQueryCache extends ITransientContextValue, ConcurrentMap<Object, Object> {

	/**
	 * @return the epoch of the pivot the query reads
	 */
	long getActivePivotEpoch();

	/**
	 * @return the database version the query reads, may be {@code null}
	 */
	IDatabaseVersion getDatabaseVersion();

}
