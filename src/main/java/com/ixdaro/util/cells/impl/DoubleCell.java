package com.ixdaro.util.cells.impl;

import com.ixdaro.util.cells.IWritableCell;

/**
 * A cell holding one double value, or null. Every value written is converted to a double.
 */
public class DoubleCell extends ACell {

	/** The value, meaningless when {@link #nullValue} is set */
	protected double value;
	/** Whether the cell holds no value */
	protected boolean nullValue;

	/**
	 * Constructor
	 *
	 * @param value the value of the cell
	 * @param nullValue whether the cell holds no value
	 */
	protected DoubleCell(final double value, final boolean nullValue) {
		this.value = value;
		this.nullValue = nullValue;
	}

	/**
	 * @return a new cell holding no value
	 */
	public static DoubleCell empty() {
		return new DoubleCell(0d, true);
	}

	/**
	 * @param value the value
	 * @return a new cell holding the given value
	 */
	public static DoubleCell of(final double value) {
		return new DoubleCell(value, false);
	}

	@Override
	public boolean isNull() {
		return this.nullValue;
	}

	@Override
	public Object read() {
		return this.nullValue ? null : Double.valueOf(this.value);
	}

	@Override
	public void write(final Object value) {
		if (value == null) {
			writeNull();
		} else {
			writeDouble(((Number) value).doubleValue());
		}
	}

	@Override
	public void writeNull() {
		this.value = 0d;
		this.nullValue = true;
	}

	@Override
	public void writeInt(final int value) {
		this.value = (double) value;
		this.nullValue = false;
	}

	@Override
	public void writeLong(final long value) {
		this.value = (double) value;
		this.nullValue = false;
	}

	@Override
	public void writeFloat(final float value) {
		this.value = (double) value;
		this.nullValue = false;
	}

	@Override
	public void writeDouble(final double value) {
		this.value = value;
		this.nullValue = false;
	}

	@Override
	public int readInt() {
		return (int) this.value;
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
		return this.value;
	}

	@Override
	public void copyInto(final IWritableCell destination) {
		if (this.nullValue) {
			destination.writeNull();
		} else {
			destination.writeDouble(this.value);
		}
	}
}
