package com.selsaren.index;

/**
 * Immutable int array version.
 */
public interface IIntegerArray {

	/** The default value of the ints in an empty state. */
	int DEFAULT_EMPTY_VALUE = Integer.MAX_VALUE;

	/**
	 * Returns the int at the given index.
	 *
	 * @param index the index of the int to retrieve
	 * @return the int at the given index
	 */
	int getValue(int index);

	/**
	 * Copies ints specified in <code>locations</code> in given dense <code>output</code> array.
	 * <p>
	 * Warning: it is user responsibility to ensure <code>locations</code> contains no
	 * <code>int</code> greater than <code>size()-1</code> to avoid array out of bounds
	 * exception.
	 *
	 * @param locations the array of locations of desired values, that is to say the locations of the ints that
	 *     will be copied in the <code>output</code> array.
	 * @param output the array where to write the content of this array corresponding to <code>locations</code>,
	 *     values specified by <code>locations</code> are copied in <code>output[outputOffset]</code>,
	 *     <code>output[outputOffset+1]</code>, and so on...
	 * @param outputOffset the offset in the output array where to write the first copied value.
	 */
	void transferValues(int[] locations, int[] output, int outputOffset);

	/**
	 * Returns the size of this instance. This is equals to one plus the highest int index ever set.
	 *
	 * @return the size of this instance
	 */
	int size();

	/**
	 * <p>
	 * When creating an array, initial values are not a concern provided one can be sure to initialize all the values
	 * before reading them.
	 * </p>
	 *
	 * @return an empty initialization value for the ints of this array
	 */
	int getEmptyValue();
}
