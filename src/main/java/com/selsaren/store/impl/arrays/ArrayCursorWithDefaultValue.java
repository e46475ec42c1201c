package com.selsaren.store.impl.arrays;

import com.ixdaro.chunks.cells.IArrayCursor;

import java.util.function.Predicate;

/**
 * Variant of {@link IArrayCursor} that replaces written values if they are equals to the field default value by the
 * {@link  AArrayCursorWithDefaultValue#defaultValue}.
 */
public class ArrayCursorWithDefaultValue extends AArrayCursorWithDefaultValue {

	/**
	 * @param underlying  {@link IArrayCursor} used in the implementation of the underlying {@link IArrayCursor} calls
	 * @param useDefault {@link Predicate} used to check if we use the {@code defaultValue} or the read value.
	 * @param defaultValue value in the case if replacement is needed
	 */
	public ArrayCursorWithDefaultValue(final IArrayCursor underlying, final Predicate<Object> useDefault, final Object defaultValue) {
		super(underlying, useDefault, defaultValue);
	}

	/**
	 * Reads pass through unchanged, so a replaced value reads back as the default, never as the
	 * value originally written.
	 */
	@Override
	public Object read() {
		return this.underlying.read();
	}

	@Override
	public boolean readBoolean() {
		return this.underlying.readBoolean();
	}

	@Override
	public int readInt() {
		return this.underlying.readInt();
	}

	@Override
	public long readLong() {
		return this.underlying.readLong();
	}

	@Override
	public float readFloat() {
		return this.underlying.readFloat();
	}

	@Override
	public double readDouble() {
		return this.underlying.readDouble();
	}

	@Override
	public void write(final Object value) {
		// Only Object writes are tested against useDefault; the typed writes below store their
		// argument even when it would match the predicate.
		if (this.useDefault.test(value)) {
			writeDefault();
		} else {
			this.underlying.write(value);
		}
	}

	@Override
	protected void writeDefault() {
		// Also used by writeNull, so null and default-matching values end up stored identically.
		this.underlying.write(this.defaultValue);
	}

	@Override
	public void writeBoolean(final boolean value) {
		this.underlying.writeBoolean(value);
	}

	@Override
	public void writeInt(final int value) {
		this.underlying.writeInt(value);
	}

	@Override
	public void writeLong(final long value) {
		this.underlying.writeLong(value);
	}

	@Override
	public void writeFloat(final float value) {
		this.underlying.writeFloat(value);
	}

	@Override
	public void writeDouble(final double value) {
		this.underlying.writeDouble(value);
	}
}
