package com.syvirel.fwk.types;

/**
 * A value of an {@link IPlugin}, found in it under its {@link #key()}.
 */
public interface IPluginValue {

	/**
	 * @return The key under which the value is registered in its plugin
	 */
	public Object key();

	/**
	 * @return A description of the value
	 */
	public String description();

}
