package com.ixdaro.collections;

import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

/**
 * A map that never changes: {@link #put(Object, Object)} returns a new map and leaves this one as it
 * is. The entries keep the order in which their keys were first put.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public interface ImmutableMap<K, V> {

	/**
	 * @return the number of entries
	 */
	int size();

	/**
	 * @return {@code true} if there is no entry
	 */
	default boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * @return {@code true} if there is at least one entry
	 */
	default boolean isNotEmpty() {
		return !isEmpty();
	}

	/**
	 * @param key a key
	 * @return the value of the key, or {@code null} if the map has no entry for it
	 */
	V get(Object key);

	/**
	 * @param key a key
	 * @return {@code true} if the map has an entry for the key
	 */
	boolean containsKey(Object key);

	/**
	 * @param key the key
	 * @param value the value
	 * @return a new map with the entries of this one, where the key has the given value
	 */
	ImmutableMap<K, V> put(K key, V value);

	/**
	 * @param mapper the function giving the new value of each entry
	 * @param <R> the type of the new values
	 * @return a new map with the same keys, and the values the function gives
	 */
	<R> ImmutableMap<K, R> mapValues(BiFunction<? super K, ? super V, ? extends R> mapper);

	/**
	 * Calls an action on each entry, in the order of the map.
	 *
	 * @param action the action
	 */
	void forEach(BiConsumer<? super K, ? super V> action);

	/**
	 * @return an unmodifiable {@link Map} of the entries, in the order of this map
	 */
	Map<K, V> toMap();

	/**
	 * @return new {@link Properties} holding the {@link String#valueOf(Object) String forms} of the
	 *         keys and of the non-null values
	 */
	default Properties toProperties() {
		final Properties properties = new Properties();
		forEach((k, v) -> {
			if (v != null) {
				properties.setProperty(String.valueOf(k), String.valueOf(v));
			}
		});
		return properties;
	}
}
