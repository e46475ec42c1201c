/*
 * Fluent builder stage for an analysis hierarchy: it joins the dimension, hierarchy and
 * cube-finishing steps with an aggregation procedure bound to the hierarchy, and adds a consumer
 * that edits the IHierarchyDescription directly.
 */
package com.ixdaro.desc.build.dimensions;

import com.ixdaro.desc.build.IAggregationProcedureBuilder;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;

import java.util.function.Consumer;

public interface IAnalysisHierarchyBuilder
		extends IDimensionBuilder,
		ICanStartBuildingDimensions,
		ICanStartBuildingHierarchy,
		ICanBuildCubeDescription<IActivePivotInstanceDescription>,
		IAggregationProcedureBuilder.IOnHierarchyAggregationProcedureBuilder<IAnalysisHierarchyBuilder> {

	/**
	 * Allows to customize {@link IHierarchyDescription}.
	 *
	 * @param customizations the customization function
	 * @return the current builder
	 */
	IAnalysisHierarchyBuilder withCustomizations(final Consumer<IHierarchyDescription> customizations);

	/**
	 * Redeclared returning IDimensionBuilder, so chaining after a dimension property leaves this
	 * stage and loses withCustomizations.
	 */
	@Override
	IDimensionBuilder withDimensionProperty(String key, String value);
}
