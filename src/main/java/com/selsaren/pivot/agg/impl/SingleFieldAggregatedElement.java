package com.selsaren.pivot.agg.impl;

import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.pivot.agg.ISingleFieldAggregatedElement;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Default {@link ISingleFieldAggregatedElement}.
 */
@Getter
@EqualsAndHashCode
@ToString
public class SingleFieldAggregatedElement implements ISingleFieldAggregatedElement {

	/** The name of the element. */
	private final String name;
	/** The aggregated field. */
	private final String fieldName;
	/** The data type of the aggregates. */
	private final int dataType;
	/** The aggregation function. */
	private final IAggregationFunction aggregationFunction;

	/**
	 * @param name the name of the element
	 * @param fieldName the aggregated field
	 * @param dataType the data type of the aggregates
	 * @param aggregationFunction the aggregation function, which must aggregate a single field
	 */
	public SingleFieldAggregatedElement(
			final String name,
			final String fieldName,
			final int dataType,
			final IGenericAggregationFunction aggregationFunction) {
		if (!(aggregationFunction instanceof IAggregationFunction)) {
			throw new IllegalArgumentException(aggregationFunction + " does not aggregate a single field");
		}
		this.name = name;
		this.fieldName = fieldName;
		this.dataType = dataType;
		this.aggregationFunction = (IAggregationFunction) aggregationFunction;
	}

}
