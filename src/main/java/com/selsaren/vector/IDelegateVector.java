package com.selsaren.vector;

/**
 * A vector wrapping another vector.
 */
public interface IDelegateVector extends IVector {

	/**
	 * @return the wrapped vector
	 */
	IVector getUnderlying();

}
