package com.syvirel.biz.pivot.impl;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.AProperty;

import java.io.Serializable;

/**
 * A basic property that always return a single value regardless of the targeted object.
 *
 */
public class ConstantValueProperty extends AProperty implements IProperty, Serializable {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** The value */
	protected final Object value;

	/**
	 * Constructor
	 *
	 * @param name property name
	 * @param value the property returned value (which will be the same for any targeted object)
	 */
	public ConstantValueProperty(String name, Object value) {
		// The description embeds the value's string form, e.g. CONSTANT[42]; a null value gives
		// CONSTANT[null].
		super(name, "CONSTANT[" + value + "]");

		this.value = value;
	}

	@Override
	public Object getValue(Object target) {
		return this.value;
	}

	@Override
	public void setValue(Object target, Object value) {
		// the value is constant and cannot be changed
		throw new UnsupportedOperationException();
	}

	@Override
	public AProperty clone() {
		// Returns this same instance, since its only state is a final value.
		return this;
	}

}
