/*
 * Builds a messenger definition and passes it to a caller-supplied function, which returns the
 * cluster builder that continues the chain. Protocol path and plugin definition start from
 * defaults and are replaced by creating new instances. withKey runs a nested plugin builder whose
 * result comes back as a new messenger builder with the chosen plugin. end() assembles the
 * MessengerDefinition and applies the function.
 */
package com.ixdaro.builders.distributed;

import com.ixdaro.builders.ResultConsumerPluginDescriptionBuilder;
import com.ixdaro.desc.build.IPluginDescriptionBuilder;
import com.ixdaro.desc.build.distributed.IClusterDefinitionBuilder;
import com.syvirel.biz.pivot.definitions.IMessengerDefinition;
import com.syvirel.biz.pivot.definitions.IPluginDefinition;
import com.syvirel.biz.pivot.definitions.impl.MessengerDefinition;
import com.syvirel.biz.pivot.definitions.impl.PluginDefinition;

import java.util.function.Function;

public class ResultConsumerMessengerDefinitionBuilder<ParentT> implements
  IClusterDefinitionBuilder.IMessengerDescriptionBuilder<ParentT>,
  IClusterDefinitionBuilder.IBuildableMessengerDescriptionBuilder<ParentT>
{
	/**
	 * Plugin definition used when withKey is never called, built from the messenger plugin key
	 * constant; it is static, so every builder using the default shares this one object.
	 */
	protected static final IPluginDefinition DEFAULT_PLUGIN_DEFINITION = new PluginDefinition(Constants.NETTY_MESSENGER_PLUGIN_KEY);
	protected final Function<IMessengerDefinition, ParentT> resultConsumer;
	protected final String protocolPath;
	protected final IPluginDefinition pluginDefinition;

	public ResultConsumerMessengerDefinitionBuilder(final Function<IMessengerDefinition, ParentT> resultConsumer) {
		// Defaults: the protocol path constant and the default plugin definition.
		this(resultConsumer, Constants.DEFAULT_PROTOCOL_PATH, DEFAULT_PLUGIN_DEFINITION);
	}

	public ResultConsumerMessengerDefinitionBuilder(
	  final Function<IMessengerDefinition, ParentT> resultConsumer,
	  final String protocolPath,
	  final IPluginDefinition definition
	) {
		this.resultConsumer = resultConsumer;
		this.protocolPath = protocolPath;
		this.pluginDefinition = definition;
	}

	@Override
	public IClusterDefinitionBuilder.IBuildableMessengerDescriptionBuilder<ParentT> withProtocolPath(final String newPath) {
		// Keeps the consumer and plugin and replaces only the path.
		return new ResultConsumerMessengerDefinitionBuilder<>(resultConsumer, newPath, this.pluginDefinition);
	}

	/**
	 * The messenger takes its key and properties from the plugin definition and the path from this
	 * builder.
	 */
	protected IMessengerDefinition toDescription() {
		final IMessengerDefinition result = new MessengerDefinition(
		  pluginDefinition.getPluginKey(),
		  pluginDefinition.getProperties()
		);
		result.setProtocolPath(this.protocolPath);
		return result;
	}


	@Override
	public ParentT end() {
		// Hands the finished definition to the cluster builder's consumer, which returns that
		// builder's next stage.
		return resultConsumer.apply(toDescription());
	}

	@Override
	public IPluginDescriptionBuilder.PluginDescriptionBuilderWithKey<IClusterDefinitionBuilder.IBuildableMessengerDescriptionBuilder<ParentT>> withKey(String key) {
		// The nested plugin builder's consumer builds a new messenger builder with the same
		// consumer and path and the finished plugin definition, so the chain returns here once
		// that plugin is ended.
		return new ResultConsumerPluginDescriptionBuilder<IClusterDefinitionBuilder.IBuildableMessengerDescriptionBuilder<ParentT>>(
		  d -> new ResultConsumerMessengerDefinitionBuilder<>(
			resultConsumer,
			protocolPath,
			d
		  )
		)
		  .withKey(key);
	}
}
