package com.selsaren.store;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;

/**
 * Creates a chunk from a chunk allocator.
 *
 * @param <K> the type of the values held by the created chunks
 */
@FunctionalInterface
public interface IChunkCreator<K> {

	/** Creates chunks of integers, with 0 as their default value. */
	IChunkCreator<Integer> INT_CHUNK_CREATOR = (allocator, settings, size) -> allocator.allocateChunkInteger(size, 0);

	/**
	 * Creates a new chunk.
	 *
	 * @param allocator the allocator of the chunk
	 * @param allocationSettings the allocation settings of the chunk, may be <code>null</code>
	 * @param size the size of the chunk
	 * @return the new chunk
	 */
	IChunk<K> create(IChunkAllocator allocator, IAllocationSettings allocationSettings, int size);

}
