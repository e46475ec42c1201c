package com.selsaren.chunk;

/**
 * Array that also accepts and returns values in a decorated form D.
 */
public interface IDecoratedArray<D, V> extends IArray {

	/**
	 * Stores a decorated value in the vector
	 * @param offset
	 * @param value
	 */
	abstract void setDecoratedValue(int offset, D value);
	
	/**
	 * Return a decorated value from the vector
	 * @param offset
	 * @return
	 */
	abstract D getDecoratedValue(int offset);
	
	
}
