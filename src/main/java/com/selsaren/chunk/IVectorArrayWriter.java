package com.selsaren.chunk;

/**
 * Writer of an array of vectors, telling how the written vectors must be allocated.
 */
public interface IVectorArrayWriter extends IArrayWriter {

	/**
	 * @return whether the written vectors are transient
	 */
	boolean isTransient();

	/**
	 * @return the settings with which the written vectors are allocated
	 */
	IAllocationSettings getAllocationSettings();

}
