package com.ixdaro.collections.impl;

import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.ImmutableMap;
import com.ixdaro.collections.ImmutableSet;

/**
 * The empty immutable collections, from which others are built by adding elements.
 */
public class Empty {

	/**
	 * Private constructor
	 */
	private Empty() {
	}

	/**
	 * @param <T> the type of the elements
	 * @return the empty list
	 */
	public static <T> ImmutableList<T> list() {
		return ImmutableArrayList.empty();
	}

	/**
	 * @param <T> the type of the elements
	 * @return the empty set
	 */
	@SuppressWarnings("unchecked")
	public static <T> ImmutableSet<T> set() {
		return (ImmutableSet<T>) ImmutableLinkedSet.EMPTY;
	}

	/**
	 * @param <K> the type of the keys
	 * @param <V> the type of the values
	 * @return the empty map
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> ImmutableMap<K, V> map() {
		return (ImmutableMap<K, V>) ImmutableLinkedMap.EMPTY;
	}
}
