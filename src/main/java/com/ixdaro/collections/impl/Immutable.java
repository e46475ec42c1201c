package com.ixdaro.collections.impl;

import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.ImmutableMap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds immutable collections from values or from standard collections, which are copied.
 */
public class Immutable {

	/**
	 * Private constructor
	 */
	private Immutable() {
	}

	/**
	 * @param elements the elements
	 * @param <T> the type of the elements
	 * @return a list of the given elements, in their order
	 */
	@SafeVarargs
	public static <T> ImmutableList<T> list(final T... elements) {
		return ImmutableArrayList.of(elements);
	}

	/**
	 * @param elements the elements
	 * @param <T> the type of the elements
	 * @return a list of the given elements, in their order
	 */
	public static <T> ImmutableList<T> list(final Collection<? extends T> elements) {
		return ImmutableArrayList.of(elements);
	}

	/**
	 * @param entries the entries
	 * @param <K> the type of the keys
	 * @param <V> the type of the values
	 * @return a map of the given entries, in their order
	 */
	public static <K, V> ImmutableMap<K, V> map(final Map<? extends K, ? extends V> entries) {
		return new ImmutableLinkedMap<>(new LinkedHashMap<>(entries));
	}

	/**
	 * @param key the key
	 * @param value the value
	 * @param <K> the type of the keys
	 * @param <V> the type of the values
	 * @return a map of the single given entry
	 */
	public static <K, V> ImmutableMap<K, V> map(final K key, final V value) {
		return Empty.<K, V> map().put(key, value);
	}
}
