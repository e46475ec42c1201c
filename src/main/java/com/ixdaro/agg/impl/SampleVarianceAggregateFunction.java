package com.ixdaro.agg.impl;

import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.syvirel.fwk.QuartetPluginValue;

/**
 * {@link IGenericAggregationFunction} responsible for computing the variance of samples.
 *
 */
@QuartetPluginValue(intf = IGenericAggregationFunction.class)
public class SampleVarianceAggregateFunction extends AVarianceAggregateFunction {

	/**
	 * Constructor.
	 */
	public SampleVarianceAggregateFunction() {
		super("SAMPLE_VAR");
	}

	@Override
	public String description() {
		return "Sample Variance UDAF";
	}

	/**
	 * Compute the variance from the aggregate buffer.
	 *
	 * @param aggregationBuffer The aggregate buffer.
	 * @return The computed variance.
	 */
	@Override
	protected double getAggregateValue(IArrayReader aggregationBuffer) {
		// M2 / (n - 1), with n ≥ 2 guaranteed by terminate. Example: values 2 and 4 give 2 / 1 =
		// 2.
		return aggregationBuffer.readDouble(2) / (aggregationBuffer.readLong(0) - 1);
	}
}
