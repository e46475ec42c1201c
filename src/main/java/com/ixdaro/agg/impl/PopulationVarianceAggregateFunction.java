package com.ixdaro.agg.impl;

import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.syvirel.fwk.QuartetPluginValue;

/**
 * {@link IGenericAggregationFunction} responsible for computing the variance of populations.
 *
 */
@QuartetPluginValue(intf = IGenericAggregationFunction.class)
public class PopulationVarianceAggregateFunction extends AVarianceAggregateFunction {

	/**
	 * Constructor.
	 */
	public PopulationVarianceAggregateFunction() {
		super("POP_VAR");
	}

	/**
	 * Compute the variance from the aggregate buffer.
	 *
	 * @param aggregationBuffer The aggregate buffer.
	 * @return The computed variance.
	 */
	@Override
	protected double getAggregateValue(IArrayReader aggregationBuffer) {
		// M2 / n; terminate guarantees n ≥ 2 here. Example: values 2 and 4 give 2 / 2 = 1.
		return aggregationBuffer.readDouble(2) / aggregationBuffer.readLong(0);
	}

	@Override
	public String description() {
		return "Population Variance UDAF";
	}
}
