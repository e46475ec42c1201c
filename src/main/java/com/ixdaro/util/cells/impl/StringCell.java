package com.ixdaro.util.cells.impl;

/**
 * A cell holding one {@link String}, or null. A value written that is not a String is stored as
 * its {@link Object#toString() String form}.
 */
public class StringCell extends ACell {

	/** The value, or null */
	protected String value;

	/**
	 * Constructor
	 *
	 * @param value the value of the cell
	 */
	protected StringCell(final String value) {
		this.value = value;
	}

	/**
	 * @return a new cell holding no value
	 */
	public static StringCell empty() {
		return new StringCell(null);
	}

	/**
	 * @param value the value
	 * @return a new cell holding the given value
	 */
	public static StringCell of(final String value) {
		return new StringCell(value);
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
		this.value = value == null ? null : value.toString();
	}
}
