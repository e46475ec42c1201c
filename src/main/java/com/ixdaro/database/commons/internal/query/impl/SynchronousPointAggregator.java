package com.ixdaro.database.commons.internal.query.impl;

import com.ixdaro.database.commons.internal.query.APointAggregator;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.index.impl.Bits;

import java.util.Arrays;

/**
 * Implementation of {@link IPointAggregator} that takes immediately operate an aggregation operation
 * (copy or aggregate) based on the current source point.
 */
public class SynchronousPointAggregator extends APointAggregator {
	
	/**
	 * Holds the coordinates of the current row. It is replaced whenever its contents are kept in
	 * lastAddedPoint.
	 */
	private int[] currentPoint;
	/**
	 * The most recently added point: it is set every time a new point is added, so that point sits
	 * at index size - 1.
	 */
	private int[] lastAddedPoint;
	private int lastAddedPointHash;
	
	public SynchronousPointAggregator(IPointAggregateStore source, PointAggregateStore destination, int[] wildcards) {
		super(source, destination, wildcards);
		
		currentPoint = createDestinationBuffer();
	}
	
	@Override
	public void aggregateRow(final int pointPosition, final int row) {
		final IWritableIntegerArrayDictionary pointIndex = destination.getPoints();
		
		final int[] currentPoint = this.currentPoint;
		
		transferCoordinates(pointPosition, wildcards, currentPoint);
		
		final int currentSize = pointIndex.size();
		
		// A repeat of the last added point is aggregated into currentSize - 1 without a dictionary
		// lookup. On the first call lastAddedPoint is null and never matches.
		if (Arrays.equals(currentPoint, lastAddedPoint)) {
			aggregate(row, currentSize - 1, lastAddedPointHash);
			return;
		}
		
		final long mapAndHash = pointIndex.mapAndHash(currentPoint);
		
		final int hash = Bits.unpack1(mapAndHash);
		
		final int projectionRow = Bits.unpack2(mapAndHash);
		
		// A projection row at or beyond the size before mapping means the point was just added, so
		// its value is copied rather than combined.
		if (projectionRow >= currentSize) {
			// currentPoint is handed to lastAddedPoint and not refilled, so the next transfer cannot
			// alter the remembered point.
			lastAddedPoint = currentPoint;
			lastAddedPointHash = hash;
			
			// Copy value 
			this.currentPoint = createDestinationBuffer();
			
			copy(row, projectionRow);
			
		} else {
			aggregate(row, projectionRow, hash);
		}
	}
	
	
	protected void transferCoordinates(int row, int[] wildcards, int[] buffer) {
		sourcePoints.transferCoordinates(row, wildcards, buffer);
	}

	public void copy(int sourceRow, int projectionRow) {
		// Grows the aggregate store so the new row exists before the binding writes it.
		destination.getAggregates().ensureCapacity(projectionRow + 1);
		
		binding.copy(sourceRow, projectionRow);
	}
	
	public void aggregate(int sourceRow, int projectionRow, int projectionHash) {
		binding.aggregate(sourceRow, projectionRow);
	}
	
	@Override
	public IPointAggregateStore complete() {
		// Every row was applied when it arrived, so there is nothing left to flush.
		return destination;
	}
	
}
