/*
 * Base for single-field aggregated measures: it runs the shared measure checks in the superclass,
 * refuses dictionary-coded data types, then keeps the aggregation function.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.selsaren.agg.IAggregationFunction;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IBasicAggregatedMeasure;

import java.util.List;

/**
 * Abstract aggregation measure.
 */
public abstract class AAggregatedMeasure<I, A> extends AMeasureMember implements IBasicAggregatedMeasure<I, A> {

	/**
	 * Aggregation function of this measure
	 */
	protected final IAggregationFunction aggregationFunction;

	public AAggregatedMeasure(
			String name, 
			final int dataType,
			final IAggregationFunction function,
			String folder,
			String formatter,
			String measureGroup,
			boolean visible, 
			List<String> continuousQueryHandlerKeys) {
		super(name, dataType, folder, formatter, measureGroup, visible, continuousQueryHandlerKeys);
		// Runs after the superclass constructor, so an invalid name fails first; a dictionary data
		// type then fails construction with the measure name in the message.
		if (Types.isDictionary(dataType)) {
			throw new IllegalStateException("Measures cannot aggregate dictionary codes: " + name);
		}
		this.aggregationFunction = function;
	}
	
	@Override
	public IAggregationFunction getAggregationFunction() {
		return aggregationFunction;
	}
}
