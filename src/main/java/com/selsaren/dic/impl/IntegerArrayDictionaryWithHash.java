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

	/**
	 * @return a dictionary of the same points at the same positions, which does not share their storage
	 */
	@Override
	public IntegerArrayDictionaryWithHash clone() {
		final IntegerArrayDictionaryWithHash clone = new IntegerArrayDictionaryWithHash(this.pointLength);
		final int size = size();
		for (int p = 0; p < size; p++) {
			clone.map(readCoordinates(p));
		}
		return clone;
	}

}
