package com.selsaren.dic.impl;

/**
 * Dictionary of points of a fixed length, storing the hash code of each point beside its coordinates,
 * as {@link FixedLengthIntegerArrayDictionary} does.
 */
public class IntegerArrayDictionaryWithHash extends FixedLengthIntegerArrayDictionary {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param pointLength the length of the points
	 */
	public IntegerArrayDictionaryWithHash(final int pointLength) {
		super(pointLength);
	}

}
