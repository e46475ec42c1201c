/*
 * Collects a plugin key and optional properties through a chain of small builders, then hands the
 * resulting PluginDefinition to the resultConsumer function and returns whatever that function
 * returns. The outer builder only fixes the consumer, withKey captures the key, and the nested
 * builders either finish at once or gather properties one pair at a time until end. Each step
 * returns a fresh object holding the same consumer, and the fields are final, so a builder stage
 * can be reused to branch into several definitions.
 */
package com.ixdaro.builders;

import com.ixdaro.collections.ImmutableMap;
import com.ixdaro.collections.impl.Immutable;
import com.ixdaro.desc.build.IPluginDescriptionBuilder;
import com.syvirel.biz.pivot.definitions.impl.PluginDefinition;

import java.util.Properties;
import java.util.function.Function;

/**
 * Implementation of {@link IPluginDescriptionBuilder} where the final builder call the provided
 * {@code resultConsumer} with the built definition.
 *
 */
public class ResultConsumerPluginDescriptionBuilder<RT> implements
		IPluginDescriptionBuilder<RT> {

	/**
	 * Called exactly once per finished chain; its return value becomes the result of
	 * withNoProperty, withProperties or end.
	 */
	protected final Function<PluginDefinition, RT> resultConsumer;

	/**
	 * Constructor.
	 *
	 * @param resultConsumer The consumer of the built plugin definition.
	 */
	public ResultConsumerPluginDescriptionBuilder(final Function<PluginDefinition, RT> resultConsumer) {
		super();
		this.resultConsumer = resultConsumer;
	}

	@Override
	public com.ixdaro.desc.build.IPluginDescriptionBuilder.PluginDescriptionBuilderWithKey<RT> withKey(
			final String key) {
		// The consumer and key are copied into a new stage object rather than stored here, so one
		// outer builder can start any number of independent keyed chains.
		return new ParentBuilderReferencePluginDescriptionBuilderWithKey<RT>(this.resultConsumer, key);
	}

	/**
	 * Stage reached after withKey; it can finish immediately or switch to property-by-property
	 * building.
	 */
	protected static class ParentBuilderReferencePluginDescriptionBuilderWithKey<RT>
			implements
			IPluginDescriptionBuilder.PluginDescriptionBuilderWithKey<RT> {
		protected final Function<PluginDefinition, RT> resultConsumer;
		protected final String pluginKey;

		public ParentBuilderReferencePluginDescriptionBuilderWithKey(
				final Function<PluginDefinition, RT> resultConsumer,
				final String pluginKey) {
			this.resultConsumer = resultConsumer;
			this.pluginKey = pluginKey;
		}

		@Override
		public RT withNoProperty() {
			// Uses the key-only constructor; no properties object is passed at all.
			final PluginDefinition result = new PluginDefinition(pluginKey);

			return resultConsumer.apply(result);
		}

		@Override
		public RT withProperties(final Properties properties) {
			// The caller's Properties object is handed to the constructor as given, so the
			// definition holds that same instance.
			final PluginDefinition result = new PluginDefinition(pluginKey, properties);

			return resultConsumer.apply(result);
		}

		@Override
		public com.ixdaro.desc.build.IPluginDescriptionBuilder.PluginDescriptionBuilderWithProperty<RT> withProperty(
				final String key, final Object value) {
			// Starts the property map from Immutable.map built on the first key and value, and
			// carries the consumer and key forward unchanged.
			return new ParentBuilderReferencePluginDescriptionBuilderWithProperty<RT>(this.resultConsumer, this.pluginKey,
				Immutable.map(key, value));
		}

	}

	/**
	 * Stage that accumulates properties in an ImmutableMap until end converts them into a
	 * Properties object.
	 */
	protected static class ParentBuilderReferencePluginDescriptionBuilderWithProperty<RT>
			implements
			IPluginDescriptionBuilder.PluginDescriptionBuilderWithProperty<RT> {
		protected final Function<PluginDefinition, RT> resultConsumer;
		protected final String pluginKey;
		protected final ImmutableMap<String, Object> properties;

		public ParentBuilderReferencePluginDescriptionBuilderWithProperty(
				final Function<PluginDefinition, RT> resultConsumer,
				final String pluginKey,
				final ImmutableMap<String, Object> properties) {
			super();
			this.resultConsumer = resultConsumer;
			this.pluginKey = pluginKey;
			this.properties = properties;
		}

		@Override
		public com.ixdaro.desc.build.IPluginDescriptionBuilder.PluginDescriptionBuilderWithProperty<RT> withProperty(
				final String key, final Object value) {
			// Holds the map returned by put in a new stage and leaves this stage's map field
			// untouched, so earlier stages keep their own property set.
			return new ParentBuilderReferencePluginDescriptionBuilderWithProperty<RT>(this.resultConsumer, this.pluginKey,
				properties.put(key, value));
		}

		@Override
		public RT end() {
			// A new Properties is built on every end call, so the definition never shares storage
			// with the map.
			final Properties resultProperties = new Properties();
			// Properties rejects null keys and values, so a pair added with a null key or value
			// fails here with NullPointerException.
			properties.forEach(resultProperties::put);


			final PluginDefinition result = new PluginDefinition(pluginKey, resultProperties);

			return resultConsumer.apply(result);
		}

	}

}
