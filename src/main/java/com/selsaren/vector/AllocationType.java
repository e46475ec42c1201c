package com.selsaren.vector;

/**
 * Where the elements of a vector are stored.
 */
public enum AllocationType {

	/** In a Java array, on the heap */
	ON_HEAP,

	/** In native memory */
	DIRECT

}
