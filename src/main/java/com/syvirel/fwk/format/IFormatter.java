package com.syvirel.fwk.format;

import com.syvirel.fwk.types.IExtendedPluginValue;

import java.io.Serializable;

/**
 * Formats objects into text. Its {@link #getType() type} is its plugin key.
 */
public interface IFormatter extends IExtendedPluginValue, Serializable {

	/**
	 * @param object The object to format
	 * @return The text of the object
	 */
	public String format(Object object);

}
