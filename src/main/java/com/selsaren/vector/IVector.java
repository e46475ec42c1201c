package com.selsaren.vector;

import com.selsaren.chunk.IWritableArray;
import com.selsaren.store.Types;

/**
 * A vector of elements of one component type, read and written by index.
 */
public interface IVector extends IWritableArray {

	/**
	 * @return the number of elements
	 */
	int size();

	/**
	 * @return the type of the elements, one of the types of {@link Types}
	 */
	int getComponentType();

	/**
	 * @return where the elements are stored
	 */
	AllocationType getAllocation();

	/**
	 * @return a view of this vector whose elements can be read and written by index
	 */
	default IVector toRandomAccessVector() {
		return this;
	}

	/**
	 * @return a new array holding the elements of this vector, boxed, in their order
	 */
	default Object[] toArray() {
		final Object[] elements = new Object[size()];
		for (int i = 0; i < elements.length; ++i) {
			elements[i] = read(i);
		}
		return elements;
	}

	/**
	 * Copies the first elements of another vector into this vector, which must be at least as large.
	 *
	 * @param source the vector to copy
	 */
	default void copyFrom(final IVector source) {
		final int size = source.size();
		if (size > size()) {
			throw new IndexOutOfBoundsException("Cannot copy " + size + " elements into a vector of size " + size());
		}
		switch (Types.getContentType(getComponentType())) {
		case Types.CONTENT_INT:
			for (int i = 0; i < size; i++) {
				writeInt(i, source.readInt(i));
			}
			break;
		case Types.CONTENT_LONG:
			for (int i = 0; i < size; i++) {
				writeLong(i, source.readLong(i));
			}
			break;
		case Types.CONTENT_FLOAT:
			for (int i = 0; i < size; i++) {
				writeFloat(i, source.readFloat(i));
			}
			break;
		case Types.CONTENT_DOUBLE:
			for (int i = 0; i < size; i++) {
				writeDouble(i, source.readDouble(i));
			}
			break;
		default:
			for (int i = 0; i < size; i++) {
				write(i, source.read(i));
			}
		}
	}

	/**
	 * Copies an array into the first elements of this vector.
	 *
	 * @param source the array to copy
	 */
	default void copyFrom(final int[] source) {
		for (int i = 0; i < source.length; i++) {
			writeInt(i, source[i]);
		}
	}

	/**
	 * Copies an array into the first elements of this vector.
	 *
	 * @param source the array to copy
	 */
	default void copyFrom(final long[] source) {
		for (int i = 0; i < source.length; i++) {
			writeLong(i, source[i]);
		}
	}

	/**
	 * Copies an array into the first elements of this vector.
	 *
	 * @param source the array to copy
	 */
	default void copyFrom(final float[] source) {
		for (int i = 0; i < source.length; i++) {
			writeFloat(i, source[i]);
		}
	}

	/**
	 * Copies an array into the first elements of this vector.
	 *
	 * @param source the array to copy
	 */
	default void copyFrom(final double[] source) {
		for (int i = 0; i < source.length; i++) {
			writeDouble(i, source[i]);
		}
	}

	@Override
	default boolean isNull(final int index) {
		return false;
	}

	@Override
	default boolean readBoolean(final int index) {
		return (Boolean) read(index);
	}

	@Override
	default void writeBoolean(final int index, final boolean value) {
		write(index, value);
	}

	@Override
	default void addInt(final int index, final int addedValue) {
		writeInt(index, readInt(index) + addedValue);
	}

	@Override
	default void addLong(final int index, final long addedValue) {
		writeLong(index, readLong(index) + addedValue);
	}

	@Override
	default void addFloat(final int index, final float addedValue) {
		writeFloat(index, readFloat(index) + addedValue);
	}

	@Override
	default void addDouble(final int index, final double addedValue) {
		writeDouble(index, readDouble(index) + addedValue);
	}

}
