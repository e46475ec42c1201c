package com.ixdaro.util.cells.impl;

/**
 * A cell holding one object, or null. Primitive values written are boxed.
 */
public class ObjectCell extends ACell {

	/** The value, or null */
	protected Object value;

	/**
	 * Constructor
	 *
	 * @param value the value of the cell
	 */
	protected ObjectCell(final Object value) {
		this.value = value;
	}

	/**
	 * @return a new cell holding no value
	 */
	public static ObjectCell empty() {
		return new ObjectCell(null);
	}

	/**
	 * @param value the value
	 * @return a new cell holding the given value
	 */
	public static ObjectCell of(final Object value) {
		return new ObjectCell(value);
	}

	@Override
	public boolean isNull() {
		return this.value == null;
	}

	@Override
	public Object read() {
		return this.value;
	}

	@Override
	public void write(final Object value) {
		this.value = value;
	}
}
