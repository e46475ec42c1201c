package com.selsaren.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.set.hash.TLongHashSet;

/**
 * A {@link TLongHashSet} with an explicit no-entry value.
 */
public class QLongSet extends TLongHashSet {

	/**
	 * Creates an empty set.
	 *
	 * @param noEntryValue the value standing for "no element"
	 */
	public QLongSet(final long noEntryValue) {
		super(Constants.DEFAULT_CAPACITY, Constants.DEFAULT_LOAD_FACTOR, noEntryValue);
	}

}
