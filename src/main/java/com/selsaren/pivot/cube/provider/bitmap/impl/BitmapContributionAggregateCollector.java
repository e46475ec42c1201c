package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.dic.IPointList;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;
import com.selsaren.index.IIntegerArrayTransaction;
import com.selsaren.index.impl.Bits;

/**
 * Specialized version of {@link ABitmapAggregateCollector} which handles
 * contribution lists containing multiple contributions for the same point.
 *
 * @param <IndexT> the type of bitmap this implementation works on
 */
public class BitmapContributionAggregateCollector<IndexT extends IBitmapIndex> extends ABitmapAggregateCollector<IndexT> {

	/** Constructor. */
	public BitmapContributionAggregateCollector(AIndexedAggregateProviderTransaction<IndexT> transaction) {
		super(transaction);
	}

	/**
	 * Find/inject points in point index.
	 *
	 * @param contributedPoints contributed points
	 * @param numContributions number of contributions
	 * @return a long[] where each entry is in the form {@code <point, contribution>}
	 */
	@Override
	protected long[] mapContributions(final IPointList contributedPoints, final int numContributions) {
		final long[] mapping;

		// Mapping can insert new points into the shared point index, so all collectors of one
		// transaction are serialized here.
		synchronized (transaction) {
			final ColumnarIntegerArrayDictionary parentPointIndex = transaction.getBase().pointIndex;
			mapping = new long[numContributions];

			// One buffer, sized to the point length, is reused for every contribution.
			final int[] buffer = new int[parentPointIndex.getPointLength()];
			for (int c = 0; c < numContributions; c++) {
				contributedPoints.transferCoordinates(c, buffer);
				// Each entry packs the point position with the contribution index. Repeated points
				// yield several entries with the same point.
				mapping[c] = Bits.pack(parentPointIndex.map(buffer), c);
			}
		}

		return mapping;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>Assigns a target aggregate row to each contributed point, updating the point to agg
	 * mapping when a new row is allocated, and aggregates the count into it.
	 */
	@Override
	protected long[] unsafeAssignTargetRowsAndCount(
			long[] pointToContributionMapping,
			IAggregationBinding countBinding,
			IAggregationBinding selfCountBinding) {

		final AIndexedAggregateProviderTransaction<IndexT> transaction = this.transaction;

		final IIntegerArrayTransaction pointToAggregateMapping = transaction.pointToAggregateMappingTransaction;
		final AIndexedAggregateProviderBase<IndexT> base = transaction.getBase();

		final int numContributions = pointToContributionMapping.length;
		final long[] mappings = new long[numContributions];

		// Rows below initialStoreSize belong to the parent version and must not be written. New
		// rows are taken from storeSize upward.
		int aggBaseSize = transaction.initialStoreSize; // fixed
		int nextNewRow = transaction.storeSize;         // increments with each new row in the store

		// Process each {point, contribution} pair
		for (int c = 0; c < numContributions; c++) {
			final long packed = pointToContributionMapping[c];
			final int pointPos        = Bits.unpack1(packed);
			final int contribPos      = Bits.unpack2(packed);

			addImpactedPoint(pointPos);

			final int previousRow = pointToAggregateMapping.getValue(pointPos);

			final int row;
			if (previousRow == Integer.MAX_VALUE) {
				// The current point was added *after* the base version was taken
				// Always create a new aggregate row !
				row = nextNewRow++;
				pointToAggregateMapping.set(pointPos, row);

				// Capacity must cover the row before any binding writes to it.
				base.ensureCapacity(row + 1);

				// This is the first value for a point that has no earlier row, so it is copied
				// rather than aggregated.
				countBinding.copy(contribPos, row);

			} else if (previousRow < aggBaseSize) {
				row = nextNewRow++;
				pointToAggregateMapping.set(pointPos, row);

				base.ensureCapacity(row + 1);

				// Safely copy the previous aggregation values from the parent version's store instance
				selfCountBinding.copy(previousRow, row);
				countBinding.aggregate(contribPos, row);

			} else {
				// A row has already been allocated for the current leaf. So we just need
				// to take the result of the previous aggregation into account for the next aggregation.

				// Current state:
				// - previousRow < nextNewRow (i.e. the row was already allocated)
				// - previousRow >= aggBaseSize (i.e. this row does not inherit from the parent version)
				// - row == previousRow (implicit)

				// => we don't need to update the point to agg mapping !

				row = previousRow;

				// Aggregate the value from the contribution list into the target cell
				countBinding.aggregate(contribPos, row);
			}

			// Pack the previous and the target rows
			mappings[c] = Bits.pack(previousRow, row);
		}

		// The store size is updated once, after the loop. With storeSize 10 and three newly
		// allocated rows, it becomes 13.
		transaction.updateStoreSize(nextNewRow);

		return mappings;
	}

	@Override
	protected void contributeToColumn(
			final int baseSize,
			final int pointPos,
			final int contribPos,
			final int previousAggRow,
			final int targetAggRow,
			final IAggregationBinding columnBinding,
			final IAggregationBinding selfColumnBinding) {

		// Guard the column write with the fence
		final Object fence = acquireFence();
		try {
			unsafeContributeToColumn(baseSize,
					contribPos,
					previousAggRow,
					targetAggRow,
					columnBinding,
					selfColumnBinding);
		} finally {
			releaseFence(fence);
		}

	}

	/** Aggregate column from contribution binding at target aggregates row. */
	protected void unsafeContributeToColumn(
			final int baseSize,
			final int contribPos,
			final int previousAggRow,
			final int targetAggRow,
			final IAggregationBinding columnBinding,
			final IAggregationBinding selfColumnBinding) {

		// This mirrors the three cases of unsafeAssignTargetRowsAndCount, keyed on the previous
		// row packed there. Both must stay consistent, or a column would be copied where it should
		// be aggregated.
		if (previousAggRow == Integer.MAX_VALUE) {
			// This row was added *AFTER* the base version was taken
			columnBinding.copy(contribPos, targetAggRow);

		} else if (previousAggRow < baseSize) {
			// This row is not touched in this version yet

			// Copy the value from the parent aggregate store row
			selfColumnBinding.copy(previousAggRow, targetAggRow);

			// Aggregate the value from the contribution list
			columnBinding.aggregate(contribPos, targetAggRow);

		} else {
			// This row has already been modified in this version

			// Aggregate the value from the contribution list into the target cell
			columnBinding.aggregate(contribPos, targetAggRow);
		}
	}

}
