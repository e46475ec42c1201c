package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.PointAggregateStore;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.pivot.agg.IAggregateStoreBinding;

/**
 * Aggregates the rows of a {@link PointIndexedRecordBlock}, whose first fields form the point, into
 * a {@link PointAggregateStore}.
 */
public class JitPointAggregator {

	/** The block holding the rows. */
	private final PointIndexedRecordBlock block;

	/** The destination. */
	private final PointAggregateStore destination;

	/** Copies or aggregates a row of the block into a row of the destination. */
	private final IAggregateStoreBinding binding;

	/** The number of coordinates of the points. */
	private final int pointSize;

	/** Holds the point of the current row; replaced once it becomes a point of the destination. */
	private int[] buffer;

	/**
	 * Constructor.
	 *
	 * @param block the block holding the rows
	 * @param destination the destination
	 * @param rangeCoordinates the coordinates forming the points
	 */
	public JitPointAggregator(
			final PointIndexedRecordBlock block,
			final PointAggregateStore destination,
			final int[] rangeCoordinates) {
		this.block = block;
		this.destination = destination;
		this.pointSize = rangeCoordinates.length;
		this.buffer = new int[this.pointSize];
		this.binding = destination.getAggregates().bindSource(block);
	}

	/**
	 * Aggregates the rows of the block from {@code from} included to {@code to} excluded.
	 *
	 * @param from the first row
	 * @param to the row after the last one
	 */
	public void aggregateRows(final int from, final int to) {
		final IWritableIntegerArrayDictionary points = this.destination.getPoints();
		for (int row = from; row < to; row++) {
			this.block.transferPoint(row, this.buffer);
			final int size = points.size();
			final int position = points.map(this.buffer);
			if (position >= size) {
				// A new point: the buffer now belongs to the dictionary
				this.buffer = new int[this.pointSize];
				this.destination.getAggregates().ensureCapacity(position + 1);
				this.binding.copy(row, position);
			} else {
				this.binding.aggregate(row, position);
			}
		}
	}
}
