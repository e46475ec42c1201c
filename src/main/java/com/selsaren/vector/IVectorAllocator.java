package com.selsaren.vector;

/**
 * Allocator of vectors.
 */
public interface IVectorAllocator {

	/**
	 * @param size the number of elements
	 * @return a new vector of zeros
	 */
	IVector allocateNewVector(int size);

}
