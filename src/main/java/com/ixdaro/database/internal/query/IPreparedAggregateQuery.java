package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IPreparedQuery;

/**
 * Interface of a aggregate query prepared for execution by
 * {@link IInternalQueryManager#aggregateQuery()}.
 */
public interface IPreparedAggregateQuery extends IPreparedQuery {

	/**
	 * Returns the base query.
	 *
	 * @return The base query.
	 */
	AggregateQuery getQuery();
}
