package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.selsaren.dic.IPointList;
import com.selsaren.pivot.agg.IAggregateStoreBinding;

/**
 * Base of the {@link IPointAggregator}s: a source point is projected on the coordinates kept by
 * the destination, and its aggregates are copied into a new destination point or aggregated into
 * an existing one.
 */
public abstract class APointAggregator implements IPointAggregator {

	/** The points of the source. */
	protected final IPointList sourcePoints;

	/** The destination. */
	protected final PointAggregateStore destination;

	/** The coordinates of the source points kept in the destination points, in order. */
	protected final int[] wildcards;

	/** Copies or aggregates a row of the source aggregates into a row of the destination. */
	protected final IAggregateStoreBinding binding;

	/**
	 * Constructor.
	 *
	 * @param source the source
	 * @param destination the destination
	 * @param wildcards the coordinates of the source points kept in the destination points
	 */
	protected APointAggregator(
			final IPointAggregateStore source,
			final PointAggregateStore destination,
			final int[] wildcards) {
		this.sourcePoints = source.getPoints();
		this.destination = destination;
		this.wildcards = wildcards;
		this.binding = destination.getAggregates().bindAggregates(source.getAggregates());
	}

	/**
	 * Creates a buffer holding a destination point.
	 *
	 * @return the buffer
	 */
	protected int[] createDestinationBuffer() {
		return new int[this.wildcards.length];
	}
}
