package com.selsaren.chunk;

/**
 * A chunk of positive integers stored with a reduced number of bits.
 */
public interface IChunkPositiveInteger extends IChunkPrimitiveInteger {

	/**
	 * @return the chunk storing the values
	 */
	IChunkPrimitiveInteger getInternalChunk();

}
