package com.syvirel.fwk.types;

/**
 * A type whose implementations are created by the factories of an {@link IExtendedPlugin}: the
 * type of an instance is the key of the factory that creates it.
 */
public interface IExtendedPluginValue {

	/**
	 * @return The plugin key of this implementation
	 */
	public String getType();

}
