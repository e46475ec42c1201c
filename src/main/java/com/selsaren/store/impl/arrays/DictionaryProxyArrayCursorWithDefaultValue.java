package com.selsaren.store.impl.arrays;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.selsaren.dic.IWritableDictionary;

import java.util.function.Predicate;

import lombok.NonNull;

/**
 * Dictionary proxy variant to the {@link com.selsaren.store.impl.arrays.AArrayCursorWithDefaultValue}. Used where there's a
 * default value and the field values are dictionarized.
 */
public class DictionaryProxyArrayCursorWithDefaultValue extends AArrayCursorWithDefaultValue {
	protected final IWritableDictionary<Object> dictionary;

	/**
	 * @param underlying  {@link IArrayCursor} used in the implementation of the underlying {@link IArrayCursor} calls
	 * @param useDefault {@link Predicate} used to check if we use the {@code defaultValue} or the read value.
	 * @param defaultValue value in the case if replacement is needed
	 * @param dictionary dictionary bound to the array cursor
	 */
	public DictionaryProxyArrayCursorWithDefaultValue(
			final IArrayCursor underlying, final Predicate<Object> useDefault, final Object defaultValue, @NonNull final IWritableDictionary<Object> dictionary) {
		super(underlying, useDefault, defaultValue);
		// writeDefault casts defaultValue to Integer and writes it without mapping, so it must be
		// the dictionary index. A null defaultValue fails here with a NullPointerException even
		// when assertions are disabled.
		assert defaultValue.getClass().equals(Integer.class) : defaultValue.getClass();
		this.dictionary = dictionary;
	}

	@Override
	public Object read() {
		// The underlying cursor only ever holds indexes; every typed read decodes the index
		// through the dictionary.
		return this.dictionary.read(this.underlying.readInt());
	}

	@Override
	public boolean readBoolean() {
		// Throws ClassCastException if the decoded entry is not a Boolean.
		return (Boolean) this.dictionary.read(this.underlying.readInt());
	}

	@Override
	public int readInt() {
		return this.dictionary.readInt(this.underlying.readInt());
	}

	@Override
	public long readLong() {
		return this.dictionary.readLong(this.underlying.readInt());
	}

	@Override
	public float readFloat() {
		return this.dictionary.readFloat(this.underlying.readInt());
	}

	@Override
	public double readDouble() {
		return this.dictionary.readDouble(this.underlying.readInt());
	}

	@Override
	public void write(final Object value) {
		if (this.useDefault.test(value)) {
			writeDefault();
		} else {
			// A value that does not match the predicate is translated to its dictionary index
			// before storing.
			this.underlying.writeInt(this.dictionary.map(value));
		}
	}

	@Override
	protected void writeDefault() {
		// Written raw, bypassing the dictionary, because defaultValue is already an index.
		this.underlying.writeInt((Integer) defaultValue);
	}

	@Override
	public void writeBoolean(final boolean value) {
		// Typed writes skip the useDefault test and always go through the dictionary.
		this.underlying.writeInt(this.dictionary.map(value));
	}

	@Override
	public void writeInt(final int value) {
		this.underlying.writeInt(this.dictionary.mapInt(value));
	}

	@Override
	public void writeLong(final long value) {
		this.underlying.writeInt(this.dictionary.mapLong(value));
	}

	@Override
	public void writeFloat(final float value) {
		this.underlying.writeInt(this.dictionary.mapFloat(value));
	}

	@Override
	public void writeDouble(final double value) {
		this.underlying.writeInt(this.dictionary.mapDouble(value));
	}

}
