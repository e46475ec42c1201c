package com.selsaren.chunk;

/**
 * Settings with which the vectors of a field are allocated.
 */
public interface IAllocationSettings {

	/**
	 * @return the directory where the vectors are swapped, or null when they are kept in memory
	 */
	String getSwapDirectory();

	/**
	 * @return the size of the blocks in which the vectors are allocated
	 */
	int getVectorBlockSize();

	/**
	 * @return the type of the components of the vectors
	 */
	int getComponentType();

}
