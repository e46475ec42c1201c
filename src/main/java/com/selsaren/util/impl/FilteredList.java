package com.selsaren.util.impl;

import java.util.AbstractList;
import java.util.List;

/**
 * A read-only view of the elements of a list that are instances of a type, in their order. The
 * view follows the changes of the list.
 *
 * @param <T> the type of the kept elements
 * @param <S> the type of the elements of the list
 */
public class FilteredList<T, S> extends AbstractList<T> {

	/** The type of the kept elements. */
	protected final Class<T> type;

	/** The underlying list. */
	protected final List<S> values;

	/**
	 * Constructor.
	 *
	 * @param type the type of the kept elements
	 * @param values the underlying list
	 */
	public FilteredList(final Class<T> type, final List<S> values) {
		this.type = type;
		this.values = values;
	}

	@Override
	public T get(final int index) {
		if (index >= 0) {
			int remaining = index;
			for (final S value : values) {
				if (type.isInstance(value) && remaining-- == 0) {
					return type.cast(value);
				}
			}
		}
		throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
	}

	@Override
	public int size() {
		int size = 0;
		for (final S value : values) {
			if (type.isInstance(value)) {
				size++;
			}
		}
		return size;
	}

}
