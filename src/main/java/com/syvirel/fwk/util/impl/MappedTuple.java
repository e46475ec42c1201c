package com.syvirel.fwk.util.impl;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map over the fixed fields of its {@link MappedTupleFactory factory}, whose values are held in
 * an array. Only these fields can be put; removing a field sets it to <code>null</code>.
 */
public class MappedTuple extends AbstractMap<String, Object> {

	/** The factory, which holds the fields */
	protected final MappedTupleFactory factory;

	/** The values of the fields */
	protected final Object[] values;

	/**
	 * @param factory The factory, which holds the fields
	 */
	protected MappedTuple(MappedTupleFactory factory) {
		this.factory = factory;
		this.values = new Object[factory.fieldNames.length];
	}

	@Override
	public Object get(Object key) {
		final Integer index = factory.fieldIndexes.get(key);
		return index == null ? null : values[index];
	}

	@Override
	public boolean containsKey(Object key) {
		return factory.fieldIndexes.containsKey(key);
	}

	@Override
	public Object put(String key, Object value) {
		final Integer index = factory.fieldIndexes.get(key);
		if (index == null) {
			throw new IllegalArgumentException("Unknown field " + key + ", the fields are " + java.util.Arrays.toString(factory.fieldNames));
		}
		final Object previous = values[index];
		values[index] = value;
		return previous;
	}

	@Override
	public Object remove(Object key) {
		final Integer index = factory.fieldIndexes.get(key);
		if (index == null) {
			return null;
		}
		final Object previous = values[index];
		values[index] = null;
		return previous;
	}

	@Override
	public Set<Entry<String, Object>> entrySet() {
		return new AbstractSet<Entry<String, Object>>() {

			@Override
			public Iterator<Entry<String, Object>> iterator() {
				return new Iterator<Entry<String, Object>>() {

					/** The index of the next field */
					int next = 0;

					@Override
					public boolean hasNext() {
						return next < values.length;
					}

					@Override
					public void remove() {
						if (next == 0) {
							throw new IllegalStateException();
						}
						values[next - 1] = null;
					}

					@Override
					public Entry<String, Object> next() {
						if (!hasNext()) {
							throw new NoSuchElementException();
						}
						final int index = next++;
						return new SimpleEntry<String, Object>(factory.fieldNames[index], values[index]) {

							/** Serial version UID */
							private static final long serialVersionUID = 1L;

							@Override
							public Object setValue(Object value) {
								values[index] = value;
								return super.setValue(value);
							}
						};
					}
				};
			}

			@Override
			public int size() {
				return values.length;
			}
		};
	}

}
