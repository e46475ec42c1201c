package com.selsaren.chunk.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IVectorChunk;
import com.selsaren.store.Types;
import com.selsaren.vector.IVectorAllocator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the chunk allocators: it picks the chunk of a type, creates the chunk ids and keeps one vector
 * allocator per allocation settings.
 */
public abstract class AChunkAllocator implements IChunkAllocator {

	/** Generator of the chunk ids, shared by all the allocators so that ids are unique */
	protected static final AtomicLong CHUNK_IDS = new AtomicLong();

	/** The allocator of the transient chunks, null when this allocator is its own transient allocator */
	protected final IChunkAllocator transientAllocator;

	/** The allocator of the buffers */
	protected final IBufferAllocator bufferAllocator;

	/** The allocator of the native memory */
	protected final INativeMemoryAllocator memoryAllocator;

	/** The vector allocators, by allocation settings */
	protected final Map<IAllocationSettings, IVectorAllocator> vectorAllocators = new ConcurrentHashMap<>();

	/**
	 * Creates an allocator that is its own transient allocator.
	 *
	 * @param bufferAllocator the allocator of the buffers
	 * @param memoryAllocator the allocator of the native memory
	 */
	protected AChunkAllocator(final IBufferAllocator bufferAllocator, final INativeMemoryAllocator memoryAllocator) {
		this(null, bufferAllocator, memoryAllocator);
	}

	/**
	 * Constructor.
	 *
	 * @param transientAllocator the allocator of the transient chunks, null for this allocator
	 * @param bufferAllocator the allocator of the buffers
	 * @param memoryAllocator the allocator of the native memory
	 */
	protected AChunkAllocator(final IChunkAllocator transientAllocator, final IBufferAllocator bufferAllocator,
			final INativeMemoryAllocator memoryAllocator) {
		this.transientAllocator = transientAllocator;
		this.bufferAllocator = bufferAllocator;
		this.memoryAllocator = memoryAllocator;
	}

	@Override
	public long createChunkId() {
		return CHUNK_IDS.incrementAndGet();
	}

	@Override
	public IChunkAllocator getTransientAllocator() {
		return this.transientAllocator == null ? this : this.transientAllocator;
	}

	/**
	 * @return the allocator of the buffers
	 */
	public IBufferAllocator getBufferAllocator() {
		return this.bufferAllocator;
	}

	@Override
	public INativeMemoryAllocator getNativeMemoryAllocator() {
		return this.memoryAllocator;
	}

	@Override
	public IVectorAllocator getVectorAllocator(final IAllocationSettings allocationSettings) {
		return this.vectorAllocators.computeIfAbsent(allocationSettings, this::createInMemoryVectorAllocator);
	}

	/**
	 * Creates the allocator of the vectors kept in memory.
	 *
	 * @param allocationSettings the settings of the vectors
	 * @return the vector allocator
	 */
	protected abstract IVectorAllocator createInMemoryVectorAllocator(IAllocationSettings allocationSettings);

	@Override
	public IVectorChunk allocateChunkVector(final int chunkSize, final IAllocationSettings allocationSettings) {
		return new ChunkVector(chunkSize, allocationSettings, this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <K> IChunk<K> allocateChunk(final int type, final int chunkSize,
			final IAllocationSettings allocationSettings) {
		if (Types.isArray(type)) {
			// Only numeric vectors are allocated by the vector allocators; other arrays are objects.
			if (Types.isOffHeapVector(type) && allocationSettings != null) {
				return (IChunk<K>) allocateChunkVector(chunkSize, allocationSettings);
			}
			return allocateChunkObject(chunkSize);
		}
		final boolean nullable = Types.isNullable(type);
		switch (Types.getPhysicalType(type)) {
		case Types.PHYSICAL_BOOLEAN:
			return (IChunk<K>) allocateChunkBoolean(chunkSize);
		case Types.PHYSICAL_INT:
			return (IChunk<K>) allocateChunkInteger(chunkSize, nullable);
		case Types.PHYSICAL_LONG:
			return (IChunk<K>) allocateChunkLong(chunkSize, nullable);
		case Types.PHYSICAL_FLOAT:
			return (IChunk<K>) allocateChunkFloat(chunkSize, nullable);
		case Types.PHYSICAL_DOUBLE:
			return (IChunk<K>) allocateChunkDouble(chunkSize, nullable);
		default:
			return allocateChunkObject(chunkSize);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [bufferAllocator=" + this.bufferAllocator + ", memoryAllocator="
				+ this.memoryAllocator + "]";
	}

}
