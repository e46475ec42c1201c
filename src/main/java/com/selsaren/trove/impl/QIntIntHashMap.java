package com.selsaren.trove.impl;

import gnu.trove.TCollections;
import gnu.trove.impl.Constants;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

/**
 * A {@link TIntIntHashMap} whose absent keys and values read as {@value #NO_ENTRY}, so that 0,
 * a valid row or index, never stands for "absent".
 */
public class QIntIntHashMap extends TIntIntHashMap {

	/** The value standing for an absent key or value. */
	public static final int NO_ENTRY = -1;

	/** An empty map that cannot be modified. */
	public static final TIntIntMap EMPTY_MAP = TCollections.unmodifiableMap(new QIntIntHashMap(0));

	/** Creates an empty map. */
	public QIntIntHashMap() {
		this(Constants.DEFAULT_CAPACITY);
	}

	/**
	 * Creates an empty map.
	 *
	 * @param initialCapacity the initial capacity; a negative one stands for the default capacity
	 */
	public QIntIntHashMap(final int initialCapacity) {
		super(initialCapacity < 0 ? Constants.DEFAULT_CAPACITY : initialCapacity, Constants.DEFAULT_LOAD_FACTOR,
				NO_ENTRY, NO_ENTRY);
	}

	/**
	 * Creates a map of {@code keys[i] -> values[i]}.
	 *
	 * @param keys the keys
	 * @param values the values, as many as the keys
	 */
	public QIntIntHashMap(final int[] keys, final int[] values) {
		this(keys.length);
		if (keys.length != values.length) {
			throw new IllegalArgumentException("Not as many keys as values: " + keys.length + " != " + values.length);
		}
		for (int i = 0; i < keys.length; i++) {
			put(keys[i], values[i]);
		}
	}

	/**
	 * Creates the inverse of a map: each value maps to its key. When several keys share a value,
	 * the last one met wins.
	 *
	 * @param map the map to invert
	 * @return the inverted map
	 */
	public static TIntIntMap invert(final TIntIntMap map) {
		final TIntIntMap inverse = new QIntIntHashMap(map.size());
		map.forEachEntry((key, value) -> {
			inverse.put(value, key);
			return true;
		});
		return inverse;
	}

}
