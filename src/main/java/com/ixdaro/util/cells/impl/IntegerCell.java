package com.ixdaro.util.cells.impl;

import com.ixdaro.util.cells.IWritableCell;

/**
 * A cell holding one int value, or null. Every value written is converted to a int.
 */
public class IntegerCell extends ACell {

	/** The value, meaningless when {@link #nullValue} is set */
	protected int value;
	/** Whether the cell holds no value */
	protected boolean nullValue;

	/**
	 * Constructor
	 *
	 * @param value the value of the cell
	 * @param nullValue whether the cell holds no value
	 */
	protected IntegerCell(final int value, final boolean nullValue) {
		this.value = value;
		this.nullValue = nullValue;
	}

	/**
	 * @return a new cell holding no value
	 */
	public static IntegerCell empty() {
		return new IntegerCell(0, true);
	}

	/**
	 * @param value the value
	 * @return a new cell holding the given value
	 */
	public static IntegerCell of(final int value) {
		return new IntegerCell(value, false);
	}

	@Override
	public boolean isNull() {
		return this.nullValue;
	}

	@Override
	public Object read() {
		return this.nullValue ? null : Integer.valueOf(this.value);
	}

	@Override
	public void write(final Object value) {
		if (value == null) {
			writeNull();
		} else {
			writeInt(((Number) value).intValue());
		}
	}

	@Override
	public void writeNull() {
		this.value = 0;
		this.nullValue = true;
	}

	@Override
	public void writeInt(final int value) {
		this.value = value;
		this.nullValue = false;
	}

	@Override
	public void writeLong(final long value) {
		this.value = (int) value;
		this.nullValue = false;
	}

	@Override
	public void writeFloat(final float value) {
		this.value = (int) value;
		this.nullValue = false;
	}

	@Override
	public void writeDouble(final double value) {
		this.value = (int) value;
		this.nullValue = false;
	}

	@Override
	public int readInt() {
		return this.value;
	}

	@Override
	public long readLong() {
		return (long) this.value;
	}

	@Override
	public float readFloat() {
		return (float) this.value;
	}

	@Override
	public double readDouble() {
		return (double) this.value;
	}

	@Override
	public void copyInto(final IWritableCell destination) {
		if (this.nullValue) {
			destination.writeNull();
		} else {
			destination.writeInt(this.value);
		}
	}
}
