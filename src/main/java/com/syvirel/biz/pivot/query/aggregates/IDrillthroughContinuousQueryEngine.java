package com.syvirel.biz.pivot.query.aggregates;

/**
 * Service exposing operations to manage and execute drill-through continuous queries.
 */
public interface IDrillthroughContinuousQueryEngine {

	/**
	 * Registers a continuous query.
	 *
	 * @param query the query to register
	 */
	void register(IDrillthroughContinuousQuery query);

	/**
	 * Unregisters the query.
	 *
	 * @param query the query to unregister
	 */
	void unregister(IDrillthroughContinuousQuery query);

	/**
	 * @return <code>true</code> if there are no registered continuous query, <code>false</code> otherwise.
	 */
	boolean isEmpty();
}
