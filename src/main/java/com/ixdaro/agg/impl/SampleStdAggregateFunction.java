package com.ixdaro.agg.impl;

import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.syvirel.fwk.QuartetPluginValue;

/**
 * {@link IGenericAggregationFunction} responsible for computing the standard deviation of samples.
 *
 */
@QuartetPluginValue(intf = IGenericAggregationFunction.class)
public class SampleStdAggregateFunction extends AVarianceAggregateFunction {

	/**
	 * Constructor.
	 */
	public SampleStdAggregateFunction() {
		super("SAMPLE_STD");
	}

	/**
	 * Compute the standard deviation from the aggregate buffer.
	 *
	 * @param aggregationBuffer The aggregate buffer.
	 * @return The computed standard deviation.
	 */
	@Override
	protected double getAggregateValue(IArrayReader aggregationBuffer) {
		// Uses n - 1 as divisor; terminate guarantees n ≥ 2, so the divisor is at least 1.
		// Example: values 2 and 4 give sqrt(2 / 1) ≈ 1.414.
		return Math.sqrt(aggregationBuffer.readDouble(2) / (aggregationBuffer.readLong(0) - 1));
	}

	@Override
	public String description() {
		return "Sample Standard Deviation UDAF";
	}
}
