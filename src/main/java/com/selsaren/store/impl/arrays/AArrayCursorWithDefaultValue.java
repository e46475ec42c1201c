package com.selsaren.store.impl.arrays;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.dic.IWritableDictionary;

import java.util.function.Predicate;

/**
 * Variant of {@link IArrayCursor} that replaces written values if they are equals to the field default value by the
 * {@link AArrayCursorWithDefaultValue#defaultValue}.
 */
public abstract class AArrayCursorWithDefaultValue implements IArrayCursor {
	/**
	 * The wrapped cursor does all positioning and storage; this class only changes how a null or a
	 * default-matching value is written.
	 */
	protected final IArrayCursor underlying;
	protected final Predicate<Object> useDefault;
	protected final Object defaultValue;

	/**
	 * Returns a new array cursor with default value. If a dictionary is provided, that means that the default value is
	 * actually its integer value. This will be taken into account to write the default values not with their real
	 * values but with the integer values read inside the dictionary using the {@link Predicate} as a filter.
	 *
	 * @param underlying {@link IArrayCursor} used in the implementation of the underlying {@link IArrayCursor} calls
	 * @param useDefault {@link Predicate} used to check if we use the {@code defaultValue} or the read value.
	 * @param defaultValue value to use
	 * @param dictionary The dictionary associated to the field, if applicable. If null, then the default value is
	 *                   assumed not to correspond to a dictionary value.
	 * @return {@link DictionaryProxyArrayCursorWithDefaultValue} if {@code dictionary} is not null, otherwise
	 * {@link ArrayCursorWithDefaultValue} is used. Describe how to deal with default values in that situations.
	 */
	public static AArrayCursorWithDefaultValue create(
			final IArrayCursor underlying,
			final Predicate<Object> useDefault,
			final Object defaultValue,
			final IWritableDictionary<Object> dictionary) {
		// With a dictionary, the underlying cursor stores dictionary indexes, so defaultValue must
		// already be the Integer index of the default, not the decoded value.
		return dictionary != null
				// The default value will actually be its integer representation.
				? new DictionaryProxyArrayCursorWithDefaultValue(underlying, useDefault, defaultValue, dictionary)
				: new ArrayCursorWithDefaultValue(underlying, useDefault, defaultValue);
	}

	@Override
	public int getPosition() {
		return this.underlying.getPosition();
	}

	@Override
	public void moveToPosition(final int position) {
		this.underlying.moveToPosition(position);
	}

	@Override
	public boolean isNull() {
		return this.underlying.isNull();
	}

	/**
	 * Copies the raw underlying cell: with the dictionary variant that is the stored index, not
	 * the decoded value.
	 */
	@Override
	public void copyInto(final IWritableCell destination) {
		this.underlying.copyInto(destination);
	}

	/**
	 * A null is never stored as null here; it becomes the field default, so isNull afterwards
	 * reports whatever the underlying cursor says about the default.
	 */
	@Override
	public void writeNull() {
		writeDefault();
	}

	/**
	 * Writes the default value in the underlying object according to its type.
	 */
	protected abstract void writeDefault();

	/**
	 * @param underlying  {@link IArrayCursor} used in the implementation of the underlying {@link IArrayCursor} calls
	 * @param useDefault {@link Predicate} used to check if we use the {@code defaultValue} or the read value.
	 * @param defaultValue value in the case if replacement is needed
	 */
	public AArrayCursorWithDefaultValue(
			final IArrayCursor underlying,
			final Predicate<Object> useDefault,
			final Object defaultValue) {
		this.underlying = underlying;
		this.useDefault = useDefault;
		this.defaultValue = defaultValue;
	}
}
