package com.syvirel.fwk.types;

/**
 * Creates instances of a type.
 *
 * @param <T> The type of the created instances
 */
public interface IFactory<T> {

	/**
	 * Creates an instance.
	 *
	 * @param args The arguments of the creation
	 * @return The new instance
	 */
	public T create(Object... args);

	/**
	 * @return The number of instances created so far
	 */
	public long getInstantiationCount();

}
