package com.selsaren.util;

import gnu.trove.impl.Constants;
import gnu.trove.list.TIntList;
import gnu.trove.map.hash.TIntObjectHashMap;

/**
 * An {@link IIntIntMultiMap} keeping the values of each key in a list.
 */
public class IntIntArrayListMultiMap extends TIntObjectHashMap<TIntList> implements IIntIntMultiMap<TIntList> {

	/**
	 * Constructor.
	 *
	 * @param noEntryKey the key standing for "no key"
	 */
	public IntIntArrayListMultiMap(final int noEntryKey) {
		super(Constants.DEFAULT_CAPACITY, Constants.DEFAULT_LOAD_FACTOR, noEntryKey);
	}

}
