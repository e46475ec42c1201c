package com.syvirel.fwk.types;

import java.util.Collection;
import java.util.Set;

/**
 * A plugin holds the values of a type, each under its key.
 *
 * @param <T> The type of the values
 */
public interface IPlugin<T> {

	/**
	 * @param key A plugin key
	 * @return The value registered under the key, or <code>null</code> if there is none
	 */
	public <U extends T> U valueOf(Object key);

	/**
	 * @param key A plugin key
	 * @return <code>true</code> if a value is registered under the key
	 */
	public boolean isValid(Object key);

	/**
	 * @return The keys of the registered values
	 */
	public Set<Object> keys();

	/**
	 * @return The registered values
	 */
	public Collection<T> values();

	/**
	 * Registers a value under its key, replacing the value that was registered under that key.
	 *
	 * @param value The value to register
	 * @return The value previously registered under the same key, or <code>null</code>
	 */
	public <U extends T> U add(T value);

	/**
	 * Removes the value registered under the key of the given value.
	 *
	 * @param value The value to remove
	 * @return The removed value, or <code>null</code> if there was none
	 */
	public <U extends T> U remove(T value);

}
