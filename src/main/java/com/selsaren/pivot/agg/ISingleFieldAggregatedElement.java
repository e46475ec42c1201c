package com.selsaren.pivot.agg;

import com.selsaren.agg.IAggregationFunction;
import java.util.Collections;
import java.util.List;

/**
 * An {@link IAggregatedElement} aggregating a single field.
 */
public interface ISingleFieldAggregatedElement extends IAggregatedElement {

	/**
	 * @return the name of the aggregated field
	 */
	String getFieldName();

	@Override
	IAggregationFunction getAggregationFunction();

	@Override
	default List<String> getFieldNames() {
		return Collections.singletonList(getFieldName());
	}

}
