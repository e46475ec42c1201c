package com.syvirel.fwk;

/**
 * A type whose instances can be cloned.
 *
 * @param <T> The type of the clones
 */
public interface IClone<T> extends Cloneable {

	/**
	 * @return A clone of this instance
	 */
	public T clone();

}
