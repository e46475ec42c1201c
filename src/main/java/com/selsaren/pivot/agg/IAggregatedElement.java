package com.selsaren.pivot.agg;

import com.selsaren.agg.IGenericAggregationFunction;
import java.util.List;

/**
 * An element that is aggregated: a named aggregation of one or several fields, with the data type
 * of its aggregates.
 */
public interface IAggregatedElement {

	/**
	 * @return the name of the element, also the name of its column in an aggregate store
	 */
	String getName();

	/**
	 * @return the data type of the aggregates
	 */
	int getDataType();

	/**
	 * @return the names of the aggregated fields, in order
	 */
	List<String> getFieldNames();

	/**
	 * @return the aggregation function
	 */
	IGenericAggregationFunction getAggregationFunction();

}
