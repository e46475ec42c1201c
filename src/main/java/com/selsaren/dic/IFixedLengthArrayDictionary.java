package com.selsaren.dic;

/**
 * Interface to tag that the array used in an array dictionary has a fixed length.
 *
 */
public interface IFixedLengthArrayDictionary {

	/**
	 * @return The length of arrays in the dictionary.
	 */
	int getPointLength();

}
