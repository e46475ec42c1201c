package com.selsaren.chunk;

import com.selsaren.vector.IVector;

/**
 * Read access to the values of an array, addressed by position. The typed reads default to the
 * conversion of the value read as an object.
 */
public interface IArrayReader {

	/**
	 * @param position a position in the array
	 * @return whether the value at this position is null
	 */
	default boolean isNull(int position) {
		return read(position) == null;
	}

	/**
	 * @param position a position in the array
	 * @return the value at this position, as an object
	 */
	Object read(int position);

	/**
	 * @param position a position in the array
	 * @return the boolean value at this position
	 */
	default boolean readBoolean(int position) {
		return (Boolean) read(position);
	}

	/**
	 * @param position a position in the array
	 * @return the int value at this position
	 */
	default int readInt(int position) {
		return ((Number) read(position)).intValue();
	}

	/**
	 * @param position a position in the array
	 * @return the long value at this position
	 */
	default long readLong(int position) {
		return ((Number) read(position)).longValue();
	}

	/**
	 * @param position a position in the array
	 * @return the double value at this position
	 */
	default double readDouble(int position) {
		return ((Number) read(position)).doubleValue();
	}

	/**
	 * @param position a position in the array
	 * @return the float value at this position
	 */
	default float readFloat(int position) {
		return ((Number) read(position)).floatValue();
	}

	/**
	 * @param position a position in the array
	 * @return the vector at this position
	 */
	default IVector readVector(int position) {
		return (IVector) read(position);
	}

}
