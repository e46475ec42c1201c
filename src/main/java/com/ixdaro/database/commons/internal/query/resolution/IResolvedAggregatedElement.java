package com.ixdaro.database.commons.internal.query.resolution;

import com.selsaren.pivot.agg.IAggregatedElement;

/** An aggregation of a query, resolved against the schema of the database. */
public interface IResolvedAggregatedElement {

	/**
	 * Returns the aggregation of the query.
	 *
	 * @return the aggregated element
	 */
	IAggregatedElement getAggregatedElement();
}
