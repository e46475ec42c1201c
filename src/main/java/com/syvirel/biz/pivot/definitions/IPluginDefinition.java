package com.syvirel.biz.pivot.definitions;

/** Interface for plugins (messengers, post processors, condition on a calculated column...). */
public interface IPluginDefinition extends IPropertiesDefinition {

	/**
	 * Key of the property set by {@link #setPluginKey(String)} and that uses to retrieve the plugin
	 * identifier from the properties of the {@link IPluginDefinition}.
	 */
	String ID = "id";

	/**
	 * Used to set the identifier of the plugin to use. The identifier depends on the type of plugin:
	 * <ul>
	 * <li>post-processor's identifier is defined by {@link IPostProcessor#getType()}
	 * <li>condition evaluator's identifier is defined by {@link ConditionEvaluator#getId()}
	 * <li>messenger's identifier is defined by {@link IMessengerFactory#getId()}
	 * </ul>
	 *
	 * @param id The identifier of the plugin to use.
	 */
	void setPluginKey(String id);

	/**
	 * Returns the identifier of the plugin that will be used.
	 *
	 * @return plugin identifier.
	 *
	 * @see #setPluginKey(String)
	 */
	String getPluginKey();

}
