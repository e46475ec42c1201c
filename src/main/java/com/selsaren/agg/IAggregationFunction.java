package com.selsaren.agg;

import java.util.List;

/**
 * An aggregation function of a single source.
 */
public interface IAggregationFunction extends IGenericAggregationFunction {

	/**
	 * @param key the plugin key of a function
	 * @param sourceType the type of the source
	 * @return the type of the aggregates of the function registered under the key
	 */
	static int retrieveType(final String key, final int sourceType) {
		return IGenericAggregationFunction.getFunction(key).getAggregatedType(new int[] {sourceType});
	}

	/**
	 * Creates the aggregation of a source.
	 *
	 * @param fieldName the identifier of the source
	 * @param sourceType the type of the source
	 * @return the aggregation
	 */
	IAggregation createAggregation(String fieldName, int sourceType);

	@Override
	IAggregation createAggregation(List<String> sourceIdentifiers, int[] sourceTypes);

}
