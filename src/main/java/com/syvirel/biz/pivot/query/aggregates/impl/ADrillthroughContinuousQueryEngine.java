/*
 * Keeps the drillthrough continuous queries registered with an engine, for subclasses to read
 * through the protected set, which compares by identity and is synchronized call by call.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQueryEngine;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Base {@link IDrillthroughContinuousQueryEngine}: it keeps the registered queries, each once.
 */
public abstract class ADrillthroughContinuousQueryEngine implements IDrillthroughContinuousQueryEngine {

	/** The registered queries. */
	protected final Set<IDrillthroughContinuousQuery> queries = Collections.synchronizedSet(
			Collections.newSetFromMap(new IdentityHashMap<>()));

	@Override
	public void register(IDrillthroughContinuousQuery query) {
		// Because the set compares by identity, only the very same instance is refused; an equal
		// but distinct query is added.
		if (!queries.add(query)) {
			throw new IllegalStateException("Query already registered: " + query);
		}
	}

	@Override
	public void unregister(IDrillthroughContinuousQuery query) {
		// Unregistering a query that is not present does nothing.
		queries.remove(query);
	}

	@Override
	public boolean isEmpty() {
		return queries.isEmpty();
	}

}
