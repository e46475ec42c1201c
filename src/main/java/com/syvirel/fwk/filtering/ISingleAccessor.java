package com.syvirel.fwk.filtering;

import com.syvirel.fwk.IProperty;

/**
 * An accessor that reads a single property.
 */
public interface ISingleAccessor extends IAccessor {

	/**
	 * @return The property that is read
	 */
	public IProperty getProperty();

}
