package com.selsaren.chunk;

/**
 * Write access to the values of an array, addressed by position.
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
	void addLong(int position, long addedValue);

	/**
	 * Adds an int to the value at a position.
	 *
	 * @param position a position in the array
	 * @param addedValue the value to add
	 */
	void addInt(int position, int addedValue);

	/**
	 * Adds a double to the value at a position.
	 *
	 * @param position a position in the array
	 * @param addedValue the value to add
	 */
	void addDouble(int position, double addedValue);

	/**
	 * Adds a float to the value at a position.
	 *
	 * @param position a position in the array
	 * @param addedValue the value to add
	 */
	void addFloat(int position, float addedValue);

}
