package com.ixdaro.util.cells;

/**
 * A cell holding one value, that can be read as an object or through a primitive accessor.
 */
public interface IReadableCell {

	/**
	 * @return {@code true} if the cell holds no value
	 */
	boolean isNull();

	/**
	 * @return the value of the cell, boxed, or {@code null} if the cell holds no value
	 */
	Object read();

	/**
	 * @return the value of the cell as a boolean
	 */
	boolean readBoolean();

	/**
	 * @return the value of the cell as an int
	 */
	int readInt();

	/**
	 * @return the value of the cell as a long
	 */
	long readLong();

	/**
	 * @return the value of the cell as a float
	 */
	float readFloat();

	/**
	 * @return the value of the cell as a double
	 */
	double readDouble();

	/**
	 * Writes the value of this cell into another cell.
	 *
	 * @param destination the cell to write into
	 */
	void copyInto(IWritableCell destination);
}
