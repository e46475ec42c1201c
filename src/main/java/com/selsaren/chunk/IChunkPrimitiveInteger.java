package com.selsaren.chunk;

/**
 * An {@link IChunkInteger} with additional optimizations when primitives only are in use
 *
 */
public interface IChunkPrimitiveInteger extends IChunkInteger {
	

	/**
	 * Provides the value stored in the last slot of the array used to store the primitive types.
	 * This would generally be used to indicate that there is no values or to write it in order
	 * to ensure nothing will match anymore.
	 * @return
	 */
	public int getBoundary();
	
}
