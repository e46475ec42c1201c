package com.ixdaro.util.cells.impl;

import com.ixdaro.util.cells.IWritableCell;

import java.util.Objects;

/**
 * Base of the cells holding one value of their own.
 * <p>
 * The primitive reads of a null cell give the default primitive value ({@code 0} or
 * {@code false}). The primitive reads and writes go by default through the boxed value: a number
 * is converted to the asked primitive type, any other mismatch throws a {@link ClassCastException}.
 * Two such cells are equal when they hold equal values, whatever their classes: a
 * {@link StringCell} and a {@link MultiTypeCell} holding the same String are equal, while an
 * {@link IntegerCell} holding 1 and a {@link LongCell} holding 1 are not, as an Integer is not equal
 * to a Long.
 */
public abstract class ACell implements IWritableCell {

	@Override
	public boolean readBoolean() {
		return !isNull() && (Boolean) read();
	}

	@Override
	public int readInt() {
		return isNull() ? 0 : ((Number) read()).intValue();
	}

	@Override
	public long readLong() {
		return isNull() ? 0L : ((Number) read()).longValue();
	}

	@Override
	public float readFloat() {
		return isNull() ? 0f : ((Number) read()).floatValue();
	}

	@Override
	public double readDouble() {
		return isNull() ? 0d : ((Number) read()).doubleValue();
	}

	@Override
	public void writeNull() {
		write(null);
	}

	@Override
	public void writeBoolean(final boolean value) {
		write(Boolean.valueOf(value));
	}

	@Override
	public void writeInt(final int value) {
		write(Integer.valueOf(value));
	}

	@Override
	public void writeLong(final long value) {
		write(Long.valueOf(value));
	}

	@Override
	public void writeFloat(final float value) {
		write(Float.valueOf(value));
	}

	@Override
	public void writeDouble(final double value) {
		write(Double.valueOf(value));
	}

	@Override
	public void copyInto(final IWritableCell destination) {
		destination.write(read());
	}

	@Override
	public boolean equals(final Object o) {
		return o == this || (o instanceof ACell && Objects.equals(read(), ((ACell) o).read()));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(read());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{value=" + read() + '}';
	}
}
