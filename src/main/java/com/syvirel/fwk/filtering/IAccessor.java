package com.syvirel.fwk.filtering;

import java.io.Serializable;

/**
 * Reads a part of an object.
 */
public interface IAccessor extends Serializable {

	/**
	 * @param target An object
	 * @return The part of the object that this accessor reads
	 */
	public Object getValue(Object target);

}
