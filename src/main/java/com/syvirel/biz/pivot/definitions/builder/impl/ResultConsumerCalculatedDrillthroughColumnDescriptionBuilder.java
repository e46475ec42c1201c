package com.syvirel.biz.pivot.definitions.builder.impl;

import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingCalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedDrillthroughColumnDescription;
import java.util.Properties;
import java.util.function.Function;

/**
 * Builder of {@link ICalculatedDrillthroughColumnDescription}, handing the built description to a
 * consumer on {@link #end()}. Each step returns a new builder, leaving this one unchanged.
 *
 * @param <ParentT> the type returned by the consumer
 */
public class ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder<ParentT> implements
		ICanStartBuildingCalculatedDrillthroughColumnDescription.ICalculatedDrillthroughColumnDescriptionBuilder<ParentT>,
		ICanStartBuildingCalculatedDrillthroughColumnDescription.IBuilderWithName<ParentT>,
		ICanStartBuildingCalculatedDrillthroughColumnDescription.ICanBuild<ParentT> {

	/** Receives the built description. */
	protected final Function<ICalculatedDrillthroughColumnDescription, ParentT> resultConsumer;
	/** The name of the column. */
	protected final String name;
	/** The plugin key of the column. */
	protected final String pluginKey;
	/** The underlying fields, comma separated. */
	protected final String underlyingFields;
	/** The properties, never modified once given to a builder. */
	protected final Properties properties;

	/**
	 * @param resultConsumer receives the built description
	 */
	public ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder(
			final Function<ICalculatedDrillthroughColumnDescription, ParentT> resultConsumer) {
		this(resultConsumer, null, null, null, new Properties());
	}

	/**
	 * @param resultConsumer receives the built description
	 * @param name the name of the column
	 * @param pluginKey the plugin key of the column
	 * @param underlyingFields the underlying fields, comma separated
	 * @param properties the properties
	 */
	public ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder(
			final Function<ICalculatedDrillthroughColumnDescription, ParentT> resultConsumer,
			final String name,
			final String pluginKey,
			final String underlyingFields,
			final Properties properties) {
		this.resultConsumer = resultConsumer;
		this.name = name;
		this.pluginKey = pluginKey;
		this.underlyingFields = underlyingFields;
		this.properties = properties;
	}

	/**
	 * @return a new description, with its own copy of the properties
	 */
	protected ICalculatedDrillthroughColumnDescription toDescription() {
		final Properties copy = new Properties();
		copy.putAll(properties);
		return new CalculatedDrillthroughColumnDescription(pluginKey, name, underlyingFields, copy);
	}

	@Override
	public ICanStartBuildingCalculatedDrillthroughColumnDescription.IBuilderWithName<ParentT> withName(final String name) {
		return new ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder<>(
				resultConsumer, name, pluginKey, underlyingFields, properties);
	}

	@Override
	public ICanStartBuildingCalculatedDrillthroughColumnDescription.ICanBuild<ParentT> withPluginKey(final String pluginKey) {
		return new ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder<>(
				resultConsumer, name, pluginKey, underlyingFields, properties);
	}

	/**
	 * @throws IllegalArgumentException if no field is given, or a field is {@code null}, empty or
	 *         holds a comma
	 */
	@Override
	public ICanStartBuildingCalculatedDrillthroughColumnDescription.ICanBuild<ParentT> withUnderlyingFields(
			final String... underlyingFields) throws IllegalArgumentException {
		if (underlyingFields == null || underlyingFields.length == 0) {
			throw new IllegalArgumentException("At least one underlying field is required for the column " + name);
		}
		for (final String field : underlyingFields) {
			if (field == null || field.isEmpty() || field.contains(",")) {
				throw new IllegalArgumentException("Invalid underlying field '" + field + "' for the column " + name);
			}
		}
		return new ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder<>(
				resultConsumer, name, pluginKey, String.join(",", underlyingFields), properties);
	}

	@Override
	public ICanStartBuildingCalculatedDrillthroughColumnDescription.ICanBuild<ParentT> withProperty(
			final String propertyKey,
			final String propertyValue) {
		final Properties newProperties = new Properties();
		newProperties.putAll(properties);
		newProperties.setProperty(propertyKey, propertyValue);
		return new ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder<>(
				resultConsumer, name, pluginKey, underlyingFields, newProperties);
	}

	@Override
	public ICalculatedDrillthroughColumnDescription build() {
		return toDescription();
	}

	@Override
	public ParentT end() {
		return resultConsumer.apply(toDescription());
	}

}
