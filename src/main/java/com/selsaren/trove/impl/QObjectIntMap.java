package com.selsaren.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Map;

/**
 * A {@link TObjectIntHashMap} with an explicit no-entry value.
 *
 * @param <K> the type of the keys
 */
public class QObjectIntMap<K> extends TObjectIntHashMap<K> {

	/**
	 * Creates an empty map.
	 *
	 * @param noEntryValue the value returned for absent keys
	 */
	public QObjectIntMap(final int noEntryValue) {
		super(Constants.DEFAULT_CAPACITY, Constants.DEFAULT_LOAD_FACTOR, noEntryValue);
	}

	/**
	 * Creates a map of names to indexes from a map of indexes to names.
	 *
	 * @param map the indexes to names
	 * @param noEntryValue the value returned for absent names
	 * @return the names to indexes
	 */
	public static TObjectIntMap<String> intStringMaptoTObjectIntMap(final Map<Integer, String> map, final int noEntryValue) {
		final TObjectIntMap<String> result = new QObjectIntMap<>(noEntryValue);
		map.forEach((index, name) -> result.put(name, index));
		return result;
	}

	/**
	 * Copies a map of names to indexes.
	 *
	 * @param map the names to indexes
	 * @param noEntryValue the value returned for absent names
	 * @return the copy
	 */
	public static TObjectIntMap<String> stringIntMaptoTObjectIntMap(final Map<String, Integer> map, final int noEntryValue) {
		final TObjectIntMap<String> result = new QObjectIntMap<>(noEntryValue);
		map.forEach(result::put);
		return result;
	}

}
