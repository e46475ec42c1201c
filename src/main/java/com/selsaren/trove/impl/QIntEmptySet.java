package com.selsaren.trove.impl;

import gnu.trove.impl.unmodifiable.TUnmodifiableIntSet;

/**
 * The empty, unmodifiable set of ints.
 */
public class QIntEmptySet extends TUnmodifiableIntSet {

	private static final long serialVersionUID = 1L;

	/** The instance. */
	public static final QIntEmptySet INSTANCE = new QIntEmptySet();

	private QIntEmptySet() {
		super(new QIntSet(0, -1));
	}

}
