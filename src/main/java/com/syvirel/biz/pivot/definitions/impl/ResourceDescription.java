package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IDescription;

/**
 * Base of the descriptions of the resources of a schema (cubes, schemas). It makes them cloneable:
 * {@link #clone()} copies the fields, and subclasses replace the copies of their mutable fields.
 */
public abstract class ResourceDescription implements IDescription, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * @return a field-by-field copy of this description
	 * @throws CloneNotSupportedException if the subclass is not cloneable
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
