package com.syvirel.biz.pivot.postprocessing;

import com.selsaren.agg.IAggregationFunction;

/**
 * A post processor that exposes an underlying aggregation function and data type.
 *
 */
public interface ILinearPostProcessor extends IPostProcessor {

	/**
	 * @return The aggregation function underlying the linear post-processor.
	 */
	IAggregationFunction getAggregationFunction();

	/**
	 *
	 * @return the data type of the linear post-processor.
	 */
	int getDataType();
}
