package com.syvirel.biz.pivot.definitions.builder.impl;

import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnSetDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingCalculatedDrillthroughColumnSetDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedDrillthroughColumnSetDescription;
import java.util.Properties;
import java.util.function.Function;

/**
 * Builder of {@link ICalculatedDrillthroughColumnSetDescription}, handing the built description to
 * a consumer on {@link #end()}. Each step returns a new builder, leaving this one unchanged.
 *
 * @param <ParentT> the type returned by the consumer
 */
public class ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder<ParentT> implements
		ICanStartBuildingCalculatedDrillthroughColumnSetDescription.ICalculatedDrillthroughColumnSetDescriptionBuilder<ParentT>,
		ICanStartBuildingCalculatedDrillthroughColumnSetDescription.ICanBuild<ParentT> {

	/** Receives the built description. */
	protected final Function<ICalculatedDrillthroughColumnSetDescription, ParentT> resultConsumer;
	/** The plugin key of the column set. */
	protected final String pluginKey;
	/** The properties, never modified once given to a builder. */
	protected final Properties properties;

	/**
	 * @param resultConsumer receives the built description
	 */
	public ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder(
			final Function<ICalculatedDrillthroughColumnSetDescription, ParentT> resultConsumer) {
		this(resultConsumer, null, new Properties());
	}

	/**
	 * @param resultConsumer receives the built description
	 * @param pluginKey the plugin key of the column set
	 * @param properties the properties
	 */
	public ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder(
			final Function<ICalculatedDrillthroughColumnSetDescription, ParentT> resultConsumer,
			final String pluginKey,
			final Properties properties) {
		this.resultConsumer = resultConsumer;
		this.pluginKey = pluginKey;
		this.properties = properties;
	}

	/**
	 * @return a new description, with its own copy of the properties
	 */
	protected ICalculatedDrillthroughColumnSetDescription toDescription() {
		final Properties copy = new Properties();
		copy.putAll(properties);
		return new CalculatedDrillthroughColumnSetDescription(pluginKey, copy);
	}

	@Override
	public ICanStartBuildingCalculatedDrillthroughColumnSetDescription.ICanBuild<ParentT> withPluginKey(final String pluginKey) {
		return new ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder<>(resultConsumer, pluginKey, properties);
	}

	@Override
	public ICanStartBuildingCalculatedDrillthroughColumnSetDescription.ICanBuild<ParentT> withProperty(
			final String propertyKey,
			final String propertyValue) {
		final Properties newProperties = new Properties();
		newProperties.putAll(properties);
		newProperties.setProperty(propertyKey, propertyValue);
		return new ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder<>(resultConsumer, pluginKey, newProperties);
	}

	@Override
	public ICalculatedDrillthroughColumnSetDescription build() {
		return toDescription();
	}

	@Override
	public ParentT end() {
		return resultConsumer.apply(toDescription());
	}

}
