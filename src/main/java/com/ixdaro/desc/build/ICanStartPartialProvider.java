package com.ixdaro.desc.build;

/**
 * Entry builder to start building a partial provider.
 */
public interface ICanStartPartialProvider<DescriptionT> {
	/**
	 * Start building a partial provider.
	 */
	IBuildableAggregateProviderDescriptionBuilder.PartialBuilder<DescriptionT> withPartialProvider();
}
