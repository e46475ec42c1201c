package com.ixdaro.agg.impl;

import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.syvirel.fwk.QuartetPluginValue;

/**
 * {@link IGenericAggregationFunction} responsible for computing the standard deviation of populations.
 *
 */
@QuartetPluginValue(intf = IGenericAggregationFunction.class)
public class PopulationStdAggregateFunction extends AVarianceAggregateFunction {

	/**
	 * Constructor.
	 */
	public PopulationStdAggregateFunction() {
		super("POP_STD");
	}

	/**
	 * Compute the standard deviation from the aggregate buffer.
	 *
	 * @param aggregationBuffer The aggregate buffer.
	 * @return The computed standard deviation.
	 */
	@Override
	protected double getAggregateValue(IArrayReader aggregationBuffer) {
		// Square root of M2 / n. Example: values 2 and 4 give M2 = 2 and n = 2, so variance is 1
		// and the result is 1.
		return Math.sqrt(aggregationBuffer.readDouble(2) / aggregationBuffer.readLong(0));
	}

	@Override
	public String description() {
		return "Population Standard Deviation UDAF";
	}
}
