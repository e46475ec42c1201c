package com.ixdaro.desc.build;

import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;

/**
 * A ready definition goes straight back to cube building and skips the type, property and partial
 * steps. The no-argument form opens the fluent provider chain instead.
 */
public interface ICanStartBuildingAggregateProvider<ParentBuilderT> {

	/**
	 * Defines a {@link IAggregateProviderDefinition direct definition} of an {@link IAggregateProvider}.
	 * <p>
	 * Can be used to avoid to copy every information mapping on the {@link IBuildableAggregateProviderDescriptionBuilder
	 * provided string parameters}.
	 */
	ICanBuildCubeDescription<ParentBuilderT> withAggregateProvider(IAggregateProviderDefinition provider);

	/**
	 * @return a builder to configure a new {@link IAggregateProviderPlugin}.
	 */
	IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<ParentBuilderT> withAggregateProvider();
}
