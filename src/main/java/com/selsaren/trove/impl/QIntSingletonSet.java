package com.selsaren.trove.impl;

/**
 * A set created with a single int. Each instance is a new set, which its receiver may modify
 * (retain the partitions it can use, for instance).
 */
public class QIntSingletonSet extends QIntSet {

	/**
	 * Constructor.
	 *
	 * @param value the single value
	 */
	public QIntSingletonSet(final int value) {
		super(new int[] { value }, value == -1 ? Integer.MIN_VALUE : -1);
	}

}
