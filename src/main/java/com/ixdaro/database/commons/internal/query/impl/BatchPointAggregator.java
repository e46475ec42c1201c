package com.ixdaro.database.commons.internal.query.impl;

import com.ixdaro.database.commons.internal.query.APointAggregator;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.IPointList;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.index.impl.Bits;

/**
 * Optimized implementation of {@link IPointAggregator} which groups the aggregation operations and delegates them to
 * an {@link IAggregateStoreBinding} once a certain batch threshold is reached.
 *
 * This is done to get the most of {@link IAggregateStoreBinding} vectorization-friendly interfaces.
 */
public class BatchPointAggregator extends APointAggregator {
	
	/**
	 * Aggregation batch threshold, after which the sub data structure is emptied to the {@link #binding}. 
	 */
	protected static final int BATCH_SIZE = 512;
	
	/** Aggregation batch */
	protected final int[] rows;
	
	/** Aggregation batch length */
	protected int count = 0;
	
	/** Current points for each operation to perform */
	protected int[][] points;
	/** Copy operations */
	protected int[] copy;
	/** Aggregate operations */
	protected int[] aggregation;
	
	public BatchPointAggregator(IPointAggregateStore source, PointAggregateStore destination, int[] wildcards) {
		super(source, destination, wildcards);
		// Each batch entry is a (pointPosition, row) pair stored side by side, so the array is
		// twice BATCH_SIZE long; entry 3 sits at indices 6 and 7.
		rows = new int[BATCH_SIZE << 1];
	}
	
	@Override
	public void aggregateRow(final int pointPosition, final int row) {
		assert row != Integer.MAX_VALUE : "Too much rows";
		
		rows[count << 1] = pointPosition;
		rows[(count << 1) + 1] = row;
		
		count++;
		
		// Flushing as soon as count reaches BATCH_SIZE keeps the highest write index at 1023, the
		// last slot of rows.
		if (count >= BATCH_SIZE) {
			flush();
		}
	}
	
	protected void flush() {
		final int[] rows = this.rows;
		final int count = this.count;
		
		final IFixedLengthIntegerArrayDictionary pointIndex = destination.getPoints();
		final int pointLen = pointIndex.getPointLength();
		
		// Prepare lists for vectorization
		int[] copy = this.copy;
		int[] aggregation = this.aggregation;
		int[][] points = this.points;

		// The buffers are reused across flushes and only reallocated when a batch holds more
		// entries than the current points array. copy and aggregation hold (row, projectionRow)
		// pairs, hence twice count.
		if (points == null || points.length < count) {
			copy = new int[count << 1];
			aggregation = new int[count << 1];
			points = new int[count][pointLen];
			this.copy = copy;
			this.aggregation = aggregation;
			this.points = points;			
		}
		
		int copyCount = 0;
		int aggCount = 0;
		
		// Pre-fetch point coordinates to prevent jumping back and forth between this.sourcePoints and pointIndex later
		transferPoints(sourcePoints, wildcards, rows, count, points);

		// Compute common vectors for copy & aggregation operations
		for (int i = 0; i < count; ++i) {
			// Odd slots hold source rows; the even slots hold point positions, which
			// transferPoints has already read.
			final int row = rows[(i << 1) + 1];
			
			// Get destination row
			final long resAndFlags = pointIndex.mapWithFlags(points[i]);
			
			final int projectionRow = Bits.unpack2(resAndFlags);
			
			// Prepare action for the row
			if (Bits.isSet(resAndFlags, IWritableIntegerArrayDictionary.NEW_MAPPING)) {
				// Copy case
				copy[copyCount << 1] = row;
				copy[(copyCount << 1) + 1] = projectionRow;
				copyCount++;
				
				// When this flag is clear, the array just passed to mapWithFlags is replaced by a
				// fresh one, so later writes into points never touch it.
				if (!Bits.isSet(resAndFlags, IWritableIntegerArrayDictionary.REUSABLE_INPUT)) {
					// If there is a collision, the big pivot won't keep the array anyway, so it is safe to fill it with any garbage
					points[i] = new int[pointLen];
				}
			} else {
				// Aggregate case
				aggregation[aggCount << 1] = row;
				aggregation[(aggCount << 1) + 1] = projectionRow;
				aggCount++;
			}
		}
		
		// Capacity covers every point the dictionary now holds, including those added in this
		// batch, before the binding writes to new projection rows.
		destination.getAggregates().ensureCapacity(pointIndex.size());
		
		// Launch copy
		if (copyCount > 0) {
			// Copies run first, because a point first seen in this batch can be aggregated into
			// later in the same batch, and that aggregate must land on the copied value.
			binding.copy(copy, copyCount);
		}
		if (aggCount > 0) {
			binding.aggregate(aggregation, aggCount);
		}
		
		// The count is reset only after both binding calls. The buffers stay allocated for the
		// next batch.
		this.count = 0;
	}
	
	/**
	 * Transfer coordinates of the given points from the given source to the given destination, in arrays.
	 * The length of the given destination should be at least <code>dstPoints.length x dstCoordinates.length</code>.
	 *
	 * @param rows the point rows
	 * @param points the destination points
	 */
	protected void transferPoints(IPointList sourcePoints, int[] coordinates, int[] rows, int count, int[][] points) {
		// Transpose data
		final int numCoords = coordinates.length;
		
		// Reads coordinate by coordinate across all rows. points[i][j] receives the coordinate at
		// coordinates[j] for the i-th batch entry.
		for (int j = 0; j < numCoords; j++) {
			final int c = coordinates[j];

			for (int i = 0; i < count; i++) {
				final int pointRow = rows[i << 1];

				points[i][j] = sourcePoints.readCoordinate(pointRow, c);
			}
		}
	}
	
	@Override
	public IPointAggregateStore complete() {
		// This drains the last, partial batch; without it up to 511 buffered rows would never
		// reach the destination.
		if (count > 0) {
			flush();
		}
		
		return destination;
	}
	
}
