package com.selsaren.chunk;

import com.selsaren.vector.IVectorAllocator;

/**
 * Allocator of chunks.
 */
public interface IChunkAllocator {

	/**
	 * @return a new unique chunk identifier
	 */
	long createChunkId();

	/**
	 * @return the allocator of transient chunks
	 */
	IChunkAllocator getTransientAllocator();

	/**
	 * @return the allocator of the native memory of the chunks
	 */
	INativeMemoryAllocator getNativeMemoryAllocator();

	/**
	 * @param allocationSettings the settings of the vectors
	 * @return the allocator of the vectors allocated with these settings
	 */
	IVectorAllocator getVectorAllocator(IAllocationSettings allocationSettings);

	/**
	 * Allocates a chunk for a type of {@link com.selsaren.store.Types}.
	 *
	 * @param type the type of the values
	 * @param chunkSize the size of the chunk
	 * @return the chunk
	 */
	default <K> IChunk<K> allocateChunk(int type, int chunkSize) {
		return allocateChunk(type, chunkSize, null);
	}

	/**
	 * Allocates a chunk for a type of {@link com.selsaren.store.Types}.
	 *
	 * @param type the type of the values
	 * @param chunkSize the size of the chunk
	 * @param allocationSettings the settings of the vectors, for vector types
	 * @return the chunk
	 */
	<K> IChunk<K> allocateChunk(int type, int chunkSize, IAllocationSettings allocationSettings);

	/**
	 * @param chunkSize the size of the chunk
	 * @return a chunk of objects
	 */
	<K> IChunk<K> allocateChunkObject(int chunkSize);

	/**
	 * @param chunkSize the size of the chunk
	 * @return a chunk of booleans
	 */
	IChunkBoolean allocateChunkBoolean(int chunkSize);

	/**
	 * @param chunkSize the size of the chunk
	 * @param nullable whether the chunk holds nulls
	 * @return a chunk of doubles
	 */
	IChunkDouble allocateChunkDouble(int chunkSize, boolean nullable);

	/**
	 * @param chunkSize the size of the chunk
	 * @param nullable whether the chunk holds nulls
	 * @return a chunk of floats
	 */
	IChunkFloat allocateChunkFloat(int chunkSize, boolean nullable);

	/**
	 * @param chunkSize the size of the chunk
	 * @param nullable whether the chunk holds nulls
	 * @return a chunk of ints
	 */
	IChunkInteger allocateChunkInteger(int chunkSize, boolean nullable);

	/**
	 * @param chunkSize the size of the chunk
	 * @param initialValue the value of every position
	 * @return a chunk of ints
	 */
	IChunkInteger allocateChunkInteger(int chunkSize, int initialValue);

	/**
	 * @param chunkSize the size of the chunk
	 * @param initialValue the value of every position
	 * @return a chunk of ints that can be used across threads
	 */
	IConcurrentChunkInteger allocateConcurrentChunkInteger(int chunkSize, int initialValue);

	/**
	 * @param chunkSize the size of the chunk
	 * @param nullable whether the chunk holds nulls
	 * @return a chunk of longs
	 */
	IChunkLong allocateChunkLong(int chunkSize, boolean nullable);

	/**
	 * @param chunkSize the size of the chunk
	 * @param initialValue the value of every position
	 * @return a chunk of longs
	 */
	IChunkLong allocateChunkLong(int chunkSize, long initialValue);

	/**
	 * @param chunkSize the size of the chunk
	 * @param initialValue the value of every position
	 * @return a chunk of longs that can be used across threads
	 */
	IConcurrentChunkLong allocateConcurrentChunkLong(int chunkSize, long initialValue);

	/**
	 * @param chunkSize the size of the chunk
	 * @param order the number of bits of each value
	 * @return a chunk of positive ints
	 */
	IChunkPositiveInteger allocateChunkPositiveInteger(int chunkSize, int order);

	/**
	 * @param chunkSize the size of the chunk
	 * @param allocationSettings the settings of the vectors
	 * @return a chunk of vectors
	 */
	IVectorChunk allocateChunkVector(int chunkSize, IAllocationSettings allocationSettings);

}
