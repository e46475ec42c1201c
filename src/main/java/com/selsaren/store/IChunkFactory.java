package com.selsaren.store;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;

/**
 * Creates the chunks of a column, all of the same kind.
 *
 * @param <K> the type of the values held by the created chunks
 */
public interface IChunkFactory<K> {

	/**
	 * Creates a new chunk.
	 *
	 * @param size the size of the chunk
	 * @return the new chunk
	 */
	IChunk<K> createChunk(int size);

	/**
	 * @return the allocator used to allocate the chunks
	 */
	IChunkAllocator getChunkAllocator();

	/**
	 * @return whether the created chunks are transient
	 */
	boolean isTransient();

	/**
	 * @return the allocation settings of the created chunks, may be <code>null</code>
	 */
	IAllocationSettings getAllocationSettings();

}
