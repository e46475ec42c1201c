package com.ixdaro.collections.impl;

import com.ixdaro.collections.ImmutableMap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

/**
 * An {@link ImmutableMap} held in a {@link LinkedHashMap}, which is copied by every put.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
class ImmutableLinkedMap<K, V> implements ImmutableMap<K, V> {

	/** The empty map */
	static final ImmutableLinkedMap<?, ?> EMPTY = new ImmutableLinkedMap<>(new LinkedHashMap<>());

	/** The entries, never modified */
	private final Map<K, V> entries;

	/**
	 * Constructor
	 *
	 * @param entries the entries, which the map now owns
	 */
	ImmutableLinkedMap(final LinkedHashMap<K, V> entries) {
		this.entries = Collections.unmodifiableMap(entries);
	}

	@Override
	public int size() {
		return this.entries.size();
	}

	@Override
	public V get(final Object key) {
		return this.entries.get(key);
	}

	@Override
	public boolean containsKey(final Object key) {
		return this.entries.containsKey(key);
	}

	@Override
	public ImmutableMap<K, V> put(final K key, final V value) {
		if (this.entries.containsKey(key) && Objects.equals(this.entries.get(key), value)) {
			return this;
		}
		final LinkedHashMap<K, V> copy = new LinkedHashMap<>(this.entries);
		copy.put(key, value);
		return new ImmutableLinkedMap<>(copy);
	}

	@Override
	public <R> ImmutableMap<K, R> mapValues(final BiFunction<? super K, ? super V, ? extends R> mapper) {
		final LinkedHashMap<K, R> mapped = new LinkedHashMap<>();
		this.entries.forEach((k, v) -> mapped.put(k, mapper.apply(k, v)));
		return new ImmutableLinkedMap<>(mapped);
	}

	@Override
	public void forEach(final BiConsumer<? super K, ? super V> action) {
		this.entries.forEach(action);
	}

	@Override
	public Map<K, V> toMap() {
		return this.entries;
	}

	@Override
	public boolean equals(final Object o) {
		return o == this || (o instanceof ImmutableLinkedMap && this.entries.equals(((ImmutableLinkedMap<?, ?>) o).entries));
	}

	@Override
	public int hashCode() {
		return this.entries.hashCode();
	}

	@Override
	public String toString() {
		return this.entries.toString();
	}
}
