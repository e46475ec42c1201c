package com.selsaren.pivot.agg.impl;

import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.pivot.agg.IMultiFieldAggregatedElement;
import java.util.List;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Default {@link IMultiFieldAggregatedElement}.
 */
@Getter
@EqualsAndHashCode
@ToString
public class MultiFieldAggregatedElement implements IMultiFieldAggregatedElement {

	/** The name of the element. */
	private final String name;
	/** The aggregated fields, in order. */
	private final List<String> fieldNames;
	/** The data type of the aggregates. */
	private final int dataType;
	/** The aggregation function. */
	private final IGenericAggregationFunction aggregationFunction;

	/**
	 * @param name the name of the element
	 * @param fieldNames the aggregated fields, in order
	 * @param dataType the data type of the aggregates
	 * @param aggregationFunction the aggregation function
	 */
	public MultiFieldAggregatedElement(
			final String name,
			final List<String> fieldNames,
			final int dataType,
			final IGenericAggregationFunction aggregationFunction) {
		this.name = name;
		this.fieldNames = List.copyOf(fieldNames);
		this.dataType = dataType;
		this.aggregationFunction = aggregationFunction;
	}

}
