package com.selsaren.store;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.store.impl.ChunkFactory;

/**
 * Factories of the chunk factories of the standard types.
 */
public class ChunkFactories {

	private ChunkFactories() {
		// static methods only
	}

	/**
	 * @param isTransient whether the chunks are transient
	 * @param allocationSettings the allocation settings of the chunks
	 * @param nullable whether the chunks accept null values
	 * @return a factory of chunks of longs
	 */
	public static IChunkFactory<Long> longChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings, final boolean nullable) {
		return new ChunkFactory<>(isTransient, allocationSettings, (allocator, settings, size) -> allocator.allocateChunkLong(size, nullable));
	}

	/**
	 * @param isTransient whether the chunks are transient
	 * @param allocationSettings the allocation settings of the chunks
	 * @param nullable whether the chunks accept null values
	 * @return a factory of chunks of ints
	 */
	public static IChunkFactory<Integer> intChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings, final boolean nullable) {
		return new ChunkFactory<>(isTransient, allocationSettings, (allocator, settings, size) -> allocator.allocateChunkInteger(size, nullable));
	}

	/**
	 * @param isTransient whether the chunks are transient
	 * @param allocationSettings the allocation settings of the chunks
	 * @param nullable whether the chunks accept null values
	 * @return a factory of chunks of doubles
	 */
	public static IChunkFactory<Double> doubleChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings, final boolean nullable) {
		return new ChunkFactory<>(isTransient, allocationSettings, (allocator, settings, size) -> allocator.allocateChunkDouble(size, nullable));
	}

	/**
	 * @param isTransient whether the chunks are transient
	 * @param allocationSettings the allocation settings of the chunks
	 * @param nullable whether the chunks accept null values
	 * @return a factory of chunks of floats
	 */
	public static IChunkFactory<Float> floatChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings, final boolean nullable) {
		return new ChunkFactory<>(isTransient, allocationSettings, (allocator, settings, size) -> allocator.allocateChunkFloat(size, nullable));
	}

	/**
	 * @param isTransient whether the chunks are transient
	 * @param allocationSettings the allocation settings of the chunks
	 * @return a factory of chunks of booleans
	 */
	public static IChunkFactory<Boolean> booleanChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
		return new ChunkFactory<>(isTransient, allocationSettings, (allocator, settings, size) -> allocator.allocateChunkBoolean(size));
	}

	/**
	 * @param isTransient whether the chunks are transient
	 * @param allocationSettings the allocation settings of the chunks
	 * @return a factory of chunks of objects
	 */
	public static <K> IChunkFactory<K> objectChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
		return new ChunkFactory<>(isTransient, allocationSettings, (allocator, settings, size) -> allocator.allocateChunkObject(size));
	}

	/**
	 * @param type the array type of the values, built by {@link Types}
	 * @param isTransient whether the chunks are transient
	 * @param allocationSettings the allocation settings of the vectors
	 * @return a factory of chunks of vectors, marking the null values
	 */
	public static <K> IChunkFactory<K> chunkMarkedVectorFactory(final int type, final boolean isTransient, final IAllocationSettings allocationSettings) {
		return new ChunkFactory<>(isTransient, allocationSettings, (allocator, settings, size) -> allocator.allocateChunk(Types.setNullable(type), size, settings));
	}

}
