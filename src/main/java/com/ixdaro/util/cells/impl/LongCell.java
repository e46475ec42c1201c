package com.ixdaro.util.cells.impl;

import com.ixdaro.util.cells.IWritableCell;

/**
 * A cell holding one long value, or null. Every value written is converted to a long.
 */
public class LongCell extends ACell {

	/** The value, meaningless when {@link #nullValue} is set */
	protected long value;
	/** Whether the cell holds no value */
	protected boolean nullValue;

	/**
	 * Constructor
	 *
	 * @param value the value of the cell
	 * @param nullValue whether the cell holds no value
	 */
	protected LongCell(final long value, final boolean nullValue) {
		this.value = value;
		this.nullValue = nullValue;
	}

	/**
	 * @return a new cell holding no value
	 */
	public static LongCell empty() {
		return new LongCell(0L, true);
	}

	/**
	 * @param value the value
	 * @return a new cell holding the given value
	 */
	public static LongCell of(final long value) {
		return new LongCell(value, false);
	}

	@Override
	public boolean isNull() {
		return this.nullValue;
	}

	@Override
	public Object read() {
		return this.nullValue ? null : Long.valueOf(this.value);
	}

	@Override
	public void write(final Object value) {
		if (value == null) {
			writeNull();
		} else {
			writeLong(((Number) value).longValue());
		}
	}

	@Override
	public void writeNull() {
		this.value = 0L;
		this.nullValue = true;
	}

	@Override
	public void writeInt(final int value) {
		this.value = (long) value;
		this.nullValue = false;
	}

	@Override
	public void writeLong(final long value) {
		this.value = value;
		this.nullValue = false;
	}

	@Override
	public void writeFloat(final float value) {
		this.value = (long) value;
		this.nullValue = false;
	}

	@Override
	public void writeDouble(final double value) {
		this.value = (long) value;
		this.nullValue = false;
	}

	@Override
	public int readInt() {
		return (int) this.value;
	}

	@Override
	public long readLong() {
		return this.value;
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
			destination.writeLong(this.value);
		}
	}
}
