package com.selsaren.util.impl;

import java.util.Collection;
import java.util.Map;

/**
 * Builds the string form of an object: its simple class name followed by named values, as in
 * {@code Store[name=trades, fields=3]}.
 */
public class QfsToStringBuilder {

	/** The string being built. */
	protected final StringBuilder sb = new StringBuilder();

	/** Whether a value was appended. */
	protected boolean hasValue;

	/**
	 * Constructor.
	 *
	 * @param object the described object
	 */
	public QfsToStringBuilder(final Object object) {
		sb.append(object.getClass().getSimpleName()).append('[');
	}

	/**
	 * Starts the description of an object.
	 *
	 * @param object the described object
	 * @return the builder
	 */
	public static QfsToStringBuilder describe(final Object object) {
		return new QfsToStringBuilder(object);
	}

	/**
	 * Appends a named value.
	 *
	 * @param name the name
	 * @param value the value
	 * @return this builder
	 */
	public QfsToStringBuilder append(final String name, final Object value) {
		if (hasValue) {
			sb.append(", ");
		}
		hasValue = true;
		sb.append(name).append('=');
		if (value instanceof Object[]) {
			sb.append(java.util.Arrays.deepToString((Object[]) value));
		} else if (value instanceof int[]) {
			sb.append(java.util.Arrays.toString((int[]) value));
		} else {
			sb.append(value);
		}
		return this;
	}

	/**
	 * Appends the elements of a collection, each one transformed.
	 *
	 * @param <T> the element type
	 * @param name the name
	 * @param values the collection, may be {@code null}
	 * @param transformer transforms each element, as its id for instance
	 * @return this builder
	 */
	public <T> QfsToStringBuilder append(final String name, final Collection<? extends T> values,
			final java.util.function.Function<? super T, ?> transformer) {
		if (values == null) {
			return append(name, (Object) null);
		}
		final java.util.List<Object> transformed = new java.util.ArrayList<>(values.size());
		for (final T value : values) {
			transformed.add(transformer.apply(value));
		}
		return append(name, (Object) transformed);
	}

	/**
	 * Appends the number of elements of a collection, a map or an array.
	 *
	 * @param name the name
	 * @param values the collection, map or array, {@code null} counting as empty
	 * @return this builder
	 */
	public QfsToStringBuilder appendCount(final String name, final Object values) {
		final int count;
		if (values == null) {
			count = 0;
		} else if (values instanceof Collection) {
			count = ((Collection<?>) values).size();
		} else if (values instanceof Map) {
			count = ((Map<?, ?>) values).size();
		} else if (values.getClass().isArray()) {
			count = java.lang.reflect.Array.getLength(values);
		} else {
			count = 1;
		}
		return append(name, count);
	}

	@Override
	public String toString() {
		return sb.toString() + ']';
	}

}
