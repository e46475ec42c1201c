package com.ixdaro.desc.build;

import com.ixdaro.desc.build.dimensions.ICanStartBuildingEpochDimension;

import java.util.function.Function;

/**
 * Common builder for cube description.
 *
 * @param <DescriptionT> The type of the object to build
 */
public interface ICanBuildCommonCubeDescription<DescriptionT> extends
		ICanAddSharedContextValue<DescriptionT>,
		ICanStartBuildingEpochDimension<DescriptionT> {
	/**
	 * Specify the aggregates procedures which will be consumed by aggregates providers
	 */
	ICanBuildCommonCubeDescription<DescriptionT> withAggregationProcedures(
			Function<IAggregationProceduresBuilder, IAggregationProceduresBuilder> procedures);

	/**
	 * Defines the {@link IDrillthroughExecutor} to be used on this cube
	 */
	IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withDrillthroughExecutor();

	/**
	 * Defines the {@link IQueryExecutor} to be used on this cube
	 */
	IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withQueryExecutor();

	/**
	 * Defines the {@link IAggregatesContinuousQueryEngine} to use in order to support dynamic updates of aggregates of
	 * the associated partial aggregate providers.
	 */
	IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withAggregatesContinuousQueryEngine();

	/**
	 * Defines automatic caching of aggregate data over the created {@link IPartialAggregateProvider partial aggregate
	 * providers}.
	 */
	IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<DescriptionT> withAggregatesCache();

	/**
	 * Defines the default measures {@link String measure name}, allowing to avoid specifying the measure explicitly in
	 * queries and API calls.
	 * <p>
	 * This set of measures is used in place of an empty measure set whenever possible. It only applies while
	 * slicing the cube.
	 */
	ICanBuildCommonCubeDescription<DescriptionT> withDefaultMeasures(String... measureNames);

	/**
	 * Defines the default measure {@link String measure name}, allowing to avoid specifying the measure explicitly in
	 * queries and API calls.
	 * <p>
	 * This set of measures is used in place of an empty measure set whenever possible. It only applies while
	 * slicing the cube.
	 */
	default ICanBuildCommonCubeDescription<DescriptionT> withDefaultMeasure(String measure) {
		// Delegates to the varargs form with a one-element array. A null measure becomes an array
		// holding null, not a null array. Default measures only replace an empty measure set while
		// slicing the cube. The return type stays at the common step, which is all that
		// distributed cubes offer.
		return withDefaultMeasures(measure);
	}

	/**
	 * Builds the described cube.
	 */
	DescriptionT build();


	/**
	 * Aggregation procedures which will be consumed by this cube aggregates providers
	 */
	interface IAggregationProceduresBuilder extends IAggregationProcedureBuilder.IDefaultAggregationProcedureBuilder<IAggregationProceduresBuilder> {
	}


}
