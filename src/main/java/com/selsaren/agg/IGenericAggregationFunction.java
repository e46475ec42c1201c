package com.selsaren.agg;

import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IPluginValue;

import java.util.List;

/**
 * An aggregation function, registered as a plugin value under its key. It creates the
 * {@link IGenericAggregation aggregations} of given sources.
 */
public interface IGenericAggregationFunction extends IPluginValue {

	/**
	 * @param key the plugin key of a function
	 * @return the function registered under the key
	 */
	static IGenericAggregationFunction getFunction(final String key) {
		return Registry.getPluginValue(IGenericAggregationFunction.class, key);
	}

	/**
	 * @param sourceTypes the types of the sources
	 * @return the type of the aggregates of these sources
	 */
	int getAggregatedType(int[] sourceTypes);

	/**
	 * Creates the aggregation of sources.
	 *
	 * @param sourceIdentifiers the identifiers of the sources
	 * @param sourceTypes the types of the sources
	 * @return the aggregation
	 */
	IGenericAggregation createAggregation(List<String> sourceIdentifiers, int[] sourceTypes);

	/**
	 * @return the function to use when contributions can also be removed
	 */
	IGenericAggregationFunction withRemovalSupport();

}
