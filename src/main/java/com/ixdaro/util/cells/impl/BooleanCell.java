package com.ixdaro.util.cells.impl;

import com.ixdaro.util.cells.IWritableCell;

/**
 * A cell holding one boolean value, or null. Every value written is converted to a boolean.
 */
public class BooleanCell extends ACell {

	/** The value, meaningless when {@link #nullValue} is set */
	protected boolean value;
	/** Whether the cell holds no value */
	protected boolean nullValue;

	/**
	 * Constructor
	 *
	 * @param value the value of the cell
	 * @param nullValue whether the cell holds no value
	 */
	protected BooleanCell(final boolean value, final boolean nullValue) {
		this.value = value;
		this.nullValue = nullValue;
	}

	/**
	 * @return a new cell holding no value
	 */
	public static BooleanCell empty() {
		return new BooleanCell(false, true);
	}

	/**
	 * @param value the value
	 * @return a new cell holding the given value
	 */
	public static BooleanCell of(final boolean value) {
		return new BooleanCell(value, false);
	}

	@Override
	public boolean isNull() {
		return this.nullValue;
	}

	@Override
	public Object read() {
		return this.nullValue ? null : Boolean.valueOf(this.value);
	}

	@Override
	public void write(final Object value) {
		if (value == null) {
			writeNull();
		} else {
			writeBoolean((Boolean) value);
		}
	}

	@Override
	public void writeNull() {
		this.value = false;
		this.nullValue = true;
	}

	@Override
	public void writeBoolean(final boolean value) {
		this.value = value;
		this.nullValue = false;
	}

	@Override
	public boolean readBoolean() {
		return this.value;
	}

	@Override
	public void copyInto(final IWritableCell destination) {
		if (this.nullValue) {
			destination.writeNull();
		} else {
			destination.writeBoolean(this.value);
		}
	}
}
