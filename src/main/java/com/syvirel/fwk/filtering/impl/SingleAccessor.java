package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.filtering.ISingleAccessor;

/**
 * Accessor that reads a single property.
 */
public class SingleAccessor implements ISingleAccessor {

	/** Serial version UID */
	private static final long serialVersionUID = -3203340213212436208L;

	/** The read property */
	protected final IProperty property;

	/**
	 * @param property The read property
	 */
	public SingleAccessor(IProperty property) {
		this.property = property;
	}

	@Override
	public IProperty getProperty() {
		return property;
	}

	@Override
	public Object getValue(Object target) {
		return property.getValue(target);
	}

	@Override
	public String toString() {
		return property.getExpression();
	}

}
