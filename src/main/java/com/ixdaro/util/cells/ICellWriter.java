package com.ixdaro.util.cells;

/**
 * Writes one value, as an object or through a primitive writer.
 */
public interface ICellWriter {

	/**
	 * Writes a value.
	 *
	 * @param value the value, boxed, or {@code null}
	 */
	void write(Object value);

	/**
	 * Writes the null value.
	 */
	void writeNull();

	/**
	 * Writes a boolean value.
	 *
	 * @param value the value
	 */
	void writeBoolean(boolean value);

	/**
	 * Writes an int value.
	 *
	 * @param value the value
	 */
	void writeInt(int value);

	/**
	 * Writes a long value.
	 *
	 * @param value the value
	 */
	void writeLong(long value);

	/**
	 * Writes a float value.
	 *
	 * @param value the value
	 */
	void writeFloat(float value);

	/**
	 * Writes a double value.
	 *
	 * @param value the value
	 */
	void writeDouble(double value);

	/**
	 * Writes the value held by a cell.
	 *
	 * @param source the cell to read
	 */
	void writeFromCell(IReadableCell source);
}
