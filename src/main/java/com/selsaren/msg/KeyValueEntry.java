package com.selsaren.msg;

import java.io.Serializable;
import java.util.Objects;

/**
 * An entry of a key-value store.
 *
 * @param <T> the type of the value
 */
public class KeyValueEntry<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The key */
	protected final String key;

	/** The value, null when the key was not found */
	protected final T value;

	/**
	 * Constructor.
	 *
	 * @param key the key
	 * @param value the value
	 */
	public KeyValueEntry(final String key, final T value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return this.key;
	}

	/**
	 * @return the value, null when the key was not found
	 */
	public T getValue() {
		return this.value;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.key, this.value);
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof KeyValueEntry)) {
			return false;
		}
		final KeyValueEntry<?> other = (KeyValueEntry<?>) obj;
		return Objects.equals(this.key, other.key) && Objects.equals(this.value, other.value);
	}

	@Override
	public String toString() {
		return "KeyValueEntry [key=" + this.key + ", value=" + this.value + "]";
	}

}
