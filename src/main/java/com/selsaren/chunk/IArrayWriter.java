package com.selsaren.chunk;

/**
 * Write access to the values of an array, addressed by position.
 * <p>
 * The additions need the current value: a writer that cannot read it back only writes, and keeps the
 * default additions, which reject the call.
 */
public interface IArrayWriter {

	/**
	 * Writes a value as an object.
	 *
	 * @param position a position in the array
	 * @param value the value to write
	 */
	void write(int position, Object value);

	/**
	 * Writes a boolean value.
	 *
	 * @param position a position in the array
	 * @param value the value to write
	 */
	void writeBoolean(int position, boolean value);

	/**
	 * Writes an int value.
	 *
	 * @param position a position in the array
	 * @param value the value to write
	 */
	void writeInt(int position, int value);

	/**
	 * Writes a long value.
	 *
	 * @param position a position in the array
	 * @param value the value to write
	 */
	void writeLong(int position, long value);

	/**
	 * Writes a double value.
	 *
	 * @param position a position in the array
	 * @param value the value to write
	 */
	void writeDouble(int position, double value);

	/**
	 * Writes a float value.
	 *
	 * @param position a position in the array
	 * @param value the value to write
	 */
	void writeFloat(int position, float value);

	/**
	 * Adds a long to the value at a position.
	 *
	 * @param position a position in the array
	 * @param addedValue the value to add
	 */
	default void addLong(final int position, final long addedValue) {
		throw new UnsupportedOperationException(getClass().getName() + " only writes values, it cannot add to them.");
	}

	/**
	 * Adds an int to the value at a position.
	 *
	 * @param position a position in the array
	 * @param addedValue the value to add
	 */
	default void addInt(final int position, final int addedValue) {
		throw new UnsupportedOperationException(getClass().getName() + " only writes values, it cannot add to them.");
	}

	/**
	 * Adds a double to the value at a position.
	 *
	 * @param position a position in the array
	 * @param addedValue the value to add
	 */
	default void addDouble(final int position, final double addedValue) {
		throw new UnsupportedOperationException(getClass().getName() + " only writes values, it cannot add to them.");
	}

	/**
	 * Adds a float to the value at a position.
	 *
	 * @param position a position in the array
	 * @param addedValue the value to add
	 */
	default void addFloat(final int position, final float addedValue) {
		throw new UnsupportedOperationException(getClass().getName() + " only writes values, it cannot add to them.");
	}

}
