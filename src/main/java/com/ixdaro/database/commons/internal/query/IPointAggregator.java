package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.IPointAggregateStore;

/**
 * Aggregates the rows of a source {@link IPointAggregateStore} into the points of a destination
 * one.
 */
public interface IPointAggregator {

	/**
	 * Aggregates a row of the source into the destination point of its source point.
	 *
	 * @param pointPosition the position of the source point
	 * @param row the row of the source aggregates
	 */
	void aggregateRow(int pointPosition, int row);

	/**
	 * Ends the aggregation, applying the rows not yet applied.
	 *
	 * @return the destination
	 */
	IPointAggregateStore complete();
}
