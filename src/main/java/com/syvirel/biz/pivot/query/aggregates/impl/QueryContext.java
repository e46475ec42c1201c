package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.IStream;

import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TObjectLongHashMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-query state: a process-wide unique id, a cache version starting at -1, and a stamp per
 * stream. Serialization writes and reads nothing, so a deserialized instance has a fresh id,
 * version -1 and no stamps.
 */
public class QueryContext implements IAggregatesCache.IQueryContext, Externalizable {

	private static final long serialVersionUID = 1L;

	/** Id generator */
	protected static final AtomicInteger queryIdGenerator = new AtomicInteger(1);

	/** The query id */
	protected final int queryId = queryIdGenerator.getAndIncrement();

	/** The cache version */
	protected long cacheVersion = -1;

	/** The stream timestamps */
	protected final TObjectLongMap<IStream<?>> streamStamps = new TObjectLongHashMap<>();

	/**
	 * Constructor
	 */
	public QueryContext() {
		// Nothing
	}

	/**
	 * @return the queryId
	 */
	public int getQueryId() {
		return queryId;
	}

	/**
	 * @param cacheVersion the cacheVersion to set
	 */
	@Override
	public void setCacheVersion(long cacheVersion) {
		this.cacheVersion = cacheVersion;
	}

	/**
	 * @return the cacheVersion
	 */
	@Override
	public long getCacheVersion() {
		return cacheVersion;
	}

	@Override
	public void setStamp(final IStream<?> stream, final long stamp) {
		this.streamStamps.put(stream, stamp);
	}

	@Override
	public long getStamp(final IStream<?> stream) {
		// For a stream with no stamp, the Trove map returns its no-entry value, which is 0 by
		// default.
		return streamStamps.get(stream);
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	}
	
	/**
	 * Returns the query context stored in the query cache of the given context, creating it if absent.
	 * 
	 * @param context the user's context
	 * @param aggregatesCache the aggregates cache
	 * @return the new or existing query context, or null when there is no aggregates cache
	 */
	public static final QueryContext getOrCreateQueryContext(final IContext context,
			final IAggregatesCache<?> aggregatesCache) {

		// take a shortcut
		if (aggregatesCache == null)
			return null;

		// obtain the query cache from the user's context
		final IQueryCache queryCache = context.get(IQueryCache.class);
		// This is checked only when assertions are enabled. Without them, a missing query cache
		// fails on the next line.
		assert(queryCache != null);

		// return the existing or new context
		return (QueryContext) queryCache.computeIfAbsent(QueryContext.class, k -> {
			final QueryContext queryContext = new QueryContext();
			// The aggregates cache populates the context only when it is created. An existing
			// context is returned unchanged, whatever cache is passed.
			aggregatesCache.populateQueryCacheContext(queryContext);
			return queryContext;
		});

	}
}
