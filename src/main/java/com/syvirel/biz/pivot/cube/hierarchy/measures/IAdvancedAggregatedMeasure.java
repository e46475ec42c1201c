package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.selsaren.agg.IMultiSourceAggregationFunction;
import com.selsaren.pivot.agg.IMultiFieldAggregatedElement;
import com.syvirel.fwk.Registry;

import java.util.List;

/**
 * Interface for advanced aggregated measures, which can combine several fields
 */
public interface IAdvancedAggregatedMeasure<A>
		extends IAggregatedMeasure<Object, A>, IMultiFieldAggregatedElement {

	/**
	 * Lists every field the measure combines, in the order given at creation.
	 */
	@Override
	public List<String> getFieldNames();

	/**
	 * The Factory Method to construct an IAdvancedAggregatedMeasure with the registry
	 */
	public static <O> IAdvancedAggregatedMeasure<O> create(
			final String[] fieldNames,
			final String name,
			int dataType, 
			final IMultiSourceAggregationFunction function,
			final String folder,
			final String formatter,
			final String measureGroup,
			final boolean visible) {
		// The registry receives the arguments in exactly this order. Reordering them changes what
		// the registered implementation gets for each parameter.
		return Registry.create(
				IAdvancedAggregatedMeasure.class,
				fieldNames,
				name,
				dataType,
				function,
				folder,
				formatter,
				measureGroup,
				visible);
	}
}
