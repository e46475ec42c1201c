/*
 * Chunk that also holds decorated values and can copy those at chosen offsets into another chunk.
 */
package com.selsaren.chunk;

public interface IDecoratedChunk<D, V> extends IDecoratedArray<D, V>, IChunk<V> {

	void transferDecoratedValues(IChunk<?> target, int []offsets, int offsetSize);
	
}
