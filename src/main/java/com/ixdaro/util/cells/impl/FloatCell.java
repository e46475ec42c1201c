package com.ixdaro.util.cells.impl;

import com.ixdaro.util.cells.IWritableCell;

/**
 * A cell holding one float value, or null. Every value written is converted to a float.
 */
public class FloatCell extends ACell {

	/** The value, meaningless when {@link #nullValue} is set */
	protected float value;
	/** Whether the cell holds no value */
	protected boolean nullValue;

	/**
	 * Constructor
	 *
	 * @param value the value of the cell
	 * @param nullValue whether the cell holds no value
	 */
	protected FloatCell(final float value, final boolean nullValue) {
		this.value = value;
		this.nullValue = nullValue;
	}

	/**
	 * @return a new cell holding no value
	 */
	public static FloatCell empty() {
		return new FloatCell(0f, true);
	}

	/**
	 * @param value the value
	 * @return a new cell holding the given value
	 */
	public static FloatCell of(final float value) {
		return new FloatCell(value, false);
	}

	@Override
	public boolean isNull() {
		return this.nullValue;
	}

	@Override
	public Object read() {
		return this.nullValue ? null : Float.valueOf(this.value);
	}

	@Override
	public void write(final Object value) {
		if (value == null) {
			writeNull();
		} else {
			writeFloat(((Number) value).floatValue());
		}
	}

	@Override
	public void writeNull() {
		this.value = 0f;
		this.nullValue = true;
	}

	@Override
	public void writeInt(final int value) {
		this.value = (float) value;
		this.nullValue = false;
	}

	@Override
	public void writeLong(final long value) {
		this.value = (float) value;
		this.nullValue = false;
	}

	@Override
	public void writeFloat(final float value) {
		this.value = value;
		this.nullValue = false;
	}

	@Override
	public void writeDouble(final double value) {
		this.value = (float) value;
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
		return this.value;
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
			destination.writeFloat(this.value);
		}
	}
}
