package com.selsaren.trove.impl;

import gnu.trove.impl.unmodifiable.TUnmodifiableIntSet;

/**
 * An unmodifiable set holding a single int.
 */
public class QIntSingletonSet extends TUnmodifiableIntSet {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param value the single value
	 */
	public QIntSingletonSet(final int value) {
		super(new QIntSet(new int[] { value }, value == -1 ? Integer.MIN_VALUE : -1));
	}

}
