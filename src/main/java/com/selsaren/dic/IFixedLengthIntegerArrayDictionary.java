package com.selsaren.dic;

/**
 * Dictionary that maps array of fixed length integers.
 *
 */
public interface IFixedLengthIntegerArrayDictionary extends IWritableIntegerArrayDictionary, IFixedLengthArrayDictionary {

	@Override
	IFixedLengthIntegerArrayDictionary clone();

	/**
	 * Every point has the same length, so the position is never consulted.
	 */
	@Override
	default int readLength(int pointPosition) {
		return getPointLength();
	}

	/**
	 * By default the caller's input array is never reused.
	 */
	default boolean canReuseInput() {
		return false;
	}

}
