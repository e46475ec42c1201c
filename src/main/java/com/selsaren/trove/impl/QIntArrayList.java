package com.selsaren.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.list.array.TIntArrayList;

/**
 * A {@link TIntArrayList} with an explicit no-entry value.
 */
public class QIntArrayList extends TIntArrayList {

	/** Creates an empty list whose no-entry value is -1. */
	public QIntArrayList() {
		this(-1);
	}

	/**
	 * Creates an empty list.
	 *
	 * @param noEntryValue the value returned for absent elements
	 */
	public QIntArrayList(final int noEntryValue) {
		super(Constants.DEFAULT_CAPACITY, noEntryValue);
	}

}
