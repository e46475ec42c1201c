package com.selsaren.msg;

/**
 * A plugin value whose key is variable: it parses the keys it recognizes into a new value of the
 * plugin, configured by the key.
 */
public interface IVariablePluginValue {

	/**
	 * @param key a plugin key
	 * @return the plugin value configured by the key, or null if the key is not recognized
	 */
	IVariablePluginValue parseKey(String key);

}
