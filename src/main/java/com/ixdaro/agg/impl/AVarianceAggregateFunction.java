package com.ixdaro.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.store.Types;

/**
 * Abstract class used to compute population and sample variance and standard deviation aggregations.
 */
public abstract class AVarianceAggregateFunction extends AUserDefinedAggregateFunctionWithRemoval {

	/**
	 * Constructor.
	 *
	 * @param key The aggregation function key.
	 */
	protected AVarianceAggregateFunction(String key) {
		// Buffer layout: entry 0 is the count of non-null values, 1 their sum, 2 the sum of
		// squared differences from the mean. The result type is nullable so an empty aggregate can
		// yield null.
		super(
				key,
				new int[] { Types.TYPE_LONG /* Count */, Types.TYPE_DOUBLE /* Sum */, Types.TYPE_DOUBLE /* Square sum of differences */ },
				Types.TYPE_DOUBLE_NULLABLE);
	}

	@Override
	protected final void contribute(IArrayReader fact, IWritableBuffer aggregationBuffer) {
		// Null facts are skipped entirely and do not raise the count.
		if (fact.isNull(0)) {
			return;
		}
		final double newValue = fact.readDouble(0);

		// A count of 0 marks an empty buffer; the first value seeds the sum, and its squared
		// difference is 0.
		if (aggregationBuffer.readLong(0) == 0L) {
			// No previous values
			aggregationBuffer.writeLong(0, 1L);
			aggregationBuffer.writeDouble(1, newValue);
			aggregationBuffer.writeDouble(2, 0.0);
		} else {
			// Update count and sum
			final double currentAvg = getAverage(aggregationBuffer);
			aggregationBuffer.addLong(0, 1L);
			aggregationBuffer.addDouble(1, newValue);
			// Update square sum of differences
			final double newAvg = getAverage(aggregationBuffer);
			// The mean is read before and after the count and sum update, so that order must hold.
			// Example: buffer {1, 2.0, 0.0} plus 4 gives an old mean of 2 and a new mean of 3,
			// adding (4-2)*(4-3)=2.
			aggregationBuffer.addDouble(2, (newValue - currentAvg) * (newValue - newAvg));
		}
	}

	@Override
	protected final void merge(IArrayReader inputAggregationBuffer, IWritableBuffer outputAggregationBuffer) {
		final long inputNumberOfContributors = inputAggregationBuffer.readLong(0);
		final long outputNumberOfContributors = outputAggregationBuffer.readLong(0);
		final long newTotalContributors = inputNumberOfContributors + outputNumberOfContributors;

		final double inputAvg = getAverage(inputAggregationBuffer);
		final double outputAvg = getAverage(outputAggregationBuffer);
		final double delta = outputAvg - inputAvg;

		// Combines the two parts as M2a + M2b + delta² * na * nb / n. Example: {1, 2.0, 0} and {1,
		// 4.0, 0} give 0 + 0 + 4*1*1/2 = 2.
		final double squareSumOfDifferences = inputAggregationBuffer.readDouble(2)
				+ outputAggregationBuffer.readDouble(2)
				+ (inputNumberOfContributors == 0L || outputNumberOfContributors == 0L ? 0.0
						: Math.pow(delta, 2.0) * inputNumberOfContributors * outputNumberOfContributors / newTotalContributors);

		// The count is written only after both means were computed, because getAverage reads it.
		outputAggregationBuffer.writeLong(0, newTotalContributors);
		outputAggregationBuffer.addDouble(1, inputAggregationBuffer.readDouble(1));
		outputAggregationBuffer.writeDouble(2, squareSumOfDifferences);
	}

	@Override
	protected final void decontribute(IArrayReader fact, IWritableBuffer aggregationBuffer) {
		if (fact.isNull(0)) {
			return;
		}

		// Removing the last value resets the buffer to exact zeros instead of subtracting, which
		// would leave rounding residue.
		if (aggregationBuffer.readLong(0) <= 1) {
			// Aggregate only contained the last value
			aggregationBuffer.writeLong(0, 0L);
			aggregationBuffer.writeDouble(1, 0.0);
			aggregationBuffer.writeDouble(2, 0.0);
		} else {
			// Compute the value of the contribution that should be removed
			final double newValue = fact.readDouble(0);
			final double currentAvg = getAverage(aggregationBuffer);
			aggregationBuffer.addLong(0, -1L);
			aggregationBuffer.addDouble(1, -newValue);
			// Remove the contribution from the square sum of differences
			final double newAvg = getAverage(aggregationBuffer);
			// Reverses the contribute step; the old mean must be captured before the count and sum
			// go down.
			aggregationBuffer.addDouble(2, -((newValue - currentAvg) * (newValue - newAvg)));
		}
	}

	@Override
	protected final Object terminate(IArrayReader aggregationBuffer) {
		// An empty aggregate yields null and a single value yields 0.0, so getAggregateValue is
		// only called with a count of at least 2.
		if (aggregationBuffer.readLong(0) == 0) {
			return null;
		} else if (aggregationBuffer.readLong(0) == 1) {
			return 0.0;
		}
		return getAggregateValue(aggregationBuffer);
	}

	/**
	 * @param aggregationBuffer The aggregate buffer.
	 * @return The variance or the standard deviation depending on the implementation.
	 *
	 * @see #terminate(IArrayReader)
	 */
	protected abstract double getAggregateValue(IArrayReader aggregationBuffer);

	protected final double getAverage(IArrayReader aggregationBuffer) {
		// Mean is sum / count; with a count of 0 this is 0.0/0, which is NaN in double arithmetic.
		return aggregationBuffer.readDouble(1) / aggregationBuffer.readLong(0);
	}

}
