/*
 * Describes measures that aggregate source data with an aggregation function, declares which
 * context values their results depend on, and builds instances through the registry.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.selsaren.agg.IAggregationFunction;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.fwk.Registry;

import java.util.HashSet;
import java.util.Set;

public interface IAggregatedMeasure<InputT, OutputT> extends IMeasureMember, IAggregatedElement {

	/**
	 * @return The name of the field on which aggregation must be performed
	 */
	@Deprecated(forRemoval = true) java.lang.String getAggregationOnField();

	@Override
	default Set<Class<? extends IContextValue>> getContextDependencies() {
		// A new set is built on each call, so a caller may add to it without affecting other
		// calls; it always holds the same four types: sub-cube properties, cube filter, as-of
		// epoch and branch.
		final Set<Class<? extends IContextValue>> contextDependencies = new HashSet<>(4);
		contextDependencies.add(ISubCubeProperties.class);
		contextDependencies.add(ICubeFilter.class);
		contextDependencies.add(IAsOfEpoch.class);
		contextDependencies.add(IBranch.class);
		return contextDependencies;
	}

	/**
	 * The Factory Method to construct an IAggregatedMeasure with the registry
	 */
	public static <I, O> IAggregatedMeasure<I, O> create(
			final String fieldName,
			final String name,
			int dataType, 
			final IAggregationFunction function,
			final String folder,
			final String formatter,
			final String measureGroup,
			final boolean visible) {
		// No argument is checked here; the interface class and every parameter, in declaration
		// order, are passed straight to Registry.create.
		return Registry.create(
				IAggregatedMeasure.class,
				fieldName,
				name,
				dataType, 
				function,
				folder,
				formatter,
				measureGroup,
				visible);
	}
}
