package com.selsaren.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.map.hash.TIntObjectHashMap;

/**
 * A {@link TIntObjectHashMap} with an explicit no-entry key.
 *
 * @param <V> the type of the values
 */
public class QIntObjectMap<V> extends TIntObjectHashMap<V> {

	/**
	 * Creates an empty map.
	 *
	 * @param noEntryKey the key standing for "no key"
	 */
	public QIntObjectMap(final int noEntryKey) {
		super(Constants.DEFAULT_CAPACITY, Constants.DEFAULT_LOAD_FACTOR, noEntryKey);
	}

}
