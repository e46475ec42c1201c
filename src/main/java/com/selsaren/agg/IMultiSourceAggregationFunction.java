package com.selsaren.agg;

import java.util.List;

/**
 * An aggregation function of several sources.
 */
public interface IMultiSourceAggregationFunction extends IGenericAggregationFunction {

	/**
	 * @param key the plugin key of a function
	 * @param sourceTypes the types of the sources
	 * @return the type of the aggregates of the function registered under the key
	 */
	static int retrieveType(final String key, final int[] sourceTypes) {
		return IGenericAggregationFunction.getFunction(key).getAggregatedType(sourceTypes);
	}

	@Override
	IMultiSourceAggregation createAggregation(List<String> sourceIdentifiers, int[] sourceTypes);

	@Override
	IMultiSourceAggregationFunction withRemovalSupport();

}
