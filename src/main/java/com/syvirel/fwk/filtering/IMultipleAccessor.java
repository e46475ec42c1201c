package com.syvirel.fwk.filtering;

import com.syvirel.fwk.IProperty;

/**
 * An accessor that reads several properties: its value is the array of their values.
 */
public interface IMultipleAccessor extends IAccessor {

	/**
	 * @return The properties that are read
	 */
	public IProperty[] getProperties();

}
