package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.database.api.IDatabaseVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.query.IQueryCache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Cache holding temporary information at query level. To be retrieved using the
 * {@link IActivePivotContext#get(Class)} method on {@link IQueryCache} class, cache is used across
 * multiple {@link IQuery} executions, it allows hierarchies to share information with others on the
 * same query only. Cache will be reset after each execution, for all hierarchies.
 *
 * PerfLoading: use ConcurrentHashMap. For the moment this class is not meant to be used by users,
 * they will just retrieve it to store something inside the Map.
 *
 */
public class QueryCache extends ConcurrentHashMap<Object, Object> implements IQueryCache {

	private static final long serialVersionUID = 60000L;

	/** Atomic counter for the query sequence number */
	private static final AtomicLong SEQUENCE = new AtomicLong(0);

	/** The epoch id of the given {@link #databaseVersion} */
	protected final long activePivotEpoch;

	/** The database version used by the query */
	protected final IDatabaseVersion databaseVersion;

	/**
	 * Constructor without database version.
	 */
	public QueryCache() {
		// Epoch 0 and no database version, so getDatabaseVersion returns null and
		// retrieveDatabaseVersion returns null for this cache.
		this(0L, null);
	}

	/**
	 *
	 * Constructor.
	 *
	 * @param activePivotEpochId The epoch id of the given database version
	 * @param dv
	 *            Database version used for this query
	 */
	public QueryCache(long activePivotEpochId, IDatabaseVersion dv) {
		// the top level query is not available if this constructor is called
		this(activePivotEpochId, dv, -1);
	}

	/**
	 *
	 * Constructor.
	 *
	 * @param activePivotEpochId The epoch id of the given {@link #databaseVersion}
	 * @param dv
	 *            Database version used for this query
	 * @param topLevelQuery The top level query unique id
	 */
	public QueryCache(long activePivotEpochId, IDatabaseVersion dv, long topLevelQuery) {
		this.activePivotEpoch = activePivotEpochId;
		this.databaseVersion = dv;
		// Each instance takes the next value of a counter shared by every QueryCache in the JVM,
		// so the first cache gets 0. The number is stored as an ordinary map entry, so a later put
		// on the same key replaces it.
		put("querySequenceNumber", SEQUENCE.getAndIncrement());
		// Holds -1 when built through a constructor that has no top-level query id.
		put("qfs.topLevelQuery", topLevelQuery);
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IQueryCache.class;
	}

	// There is no notion of read-only or events for this class
	// As long as a query cache instance is alive for a query, it can be used to store values
	// and there is no need for any markers different from == to check if two versions are
	// the same
	@Override
	public QueryCache clone() {
		// Any "clone" shares its map with the original, so entries written through one are seen
		// through the other.
		return this;
	}

	/**
	 * Retrieves the database version from {@link IQueryCache} context value.
	 *
	 * @param version
	 *            Version on which the call is made, must be called inside a query
	 * @return database version.
	 */
	public static IDatabaseVersion retrieveDatabaseVersion(IActivePivotVersion version) {
		return retrieveDatabaseVersion(version.getContext());
	}

	/**
	 * Retrieves the database version from {@link IQueryCache} context value.
	 *
	 * @param context
	 *            Context on which the call is made, must be called inside a query
	 * @return database version.
	 */
	public static IDatabaseVersion retrieveDatabaseVersion(IActivePivotContext context) {
		IQueryCache cache = context.get(IQueryCache.class);
		if (cache == null) {
			// Fails with an explicit message rather than a bare NullPointerException from the call
			// below.
			throw new NullPointerException("The query cache is null. You might not be within the scope of a query.");
		} else {
			return cache.getDatabaseVersion();
		}
	}

	/**
	 * Retrieves the IQueryCache from {@link IContext} context value. The result may be null.
	 *
	 * @param context
	 *            Context on which the call is made
	 * @return QueryCache, or null if the context is not available (happening while there is no live
	 *         query).
	 */
	public static IQueryCache getFromContext(final IContext context) {
		// A null context gives null, unlike retrieveDatabaseVersion, which throws when no cache is
		// found.
		return null == context ? null : context.get(IQueryCache.class);
	}

	@Override
	public long getActivePivotEpoch() {
		return activePivotEpoch;
	}

	@Override
	public IDatabaseVersion getDatabaseVersion() {
		return databaseVersion;
	}

}
