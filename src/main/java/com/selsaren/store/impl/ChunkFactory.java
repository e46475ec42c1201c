package com.selsaren.store.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.IChunkCreator;
import com.selsaren.store.IChunkFactory;

/**
 * Basic {@link IChunkFactory} delegating the creation of the chunks to an {@link IChunkCreator}.
 *
 * @param <K> the type of the values held by the created chunks
 */
public class ChunkFactory<K> implements IChunkFactory<K> {

	/** The allocator of the chunks */
	protected final IChunkAllocator allocator;

	/** Whether the chunks are transient */
	protected final boolean isTransient;

	/** The allocation settings of the chunks */
	protected final IAllocationSettings allocationSettings;

	/** Creates the chunks */
	protected final IChunkCreator<K> creator;

	/**
	 * Constructor using the default allocator for the given transient mode.
	 *
	 * @param isTransient whether the chunks are transient
	 * @param allocationSettings the allocation settings of the chunks
	 * @param creator creates the chunks
	 */
	public ChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings, final IChunkCreator<K> creator) {
		this(Chunks.allocator(isTransient), isTransient, allocationSettings, creator);
	}

	/**
	 * Constructor.
	 *
	 * @param allocator the allocator of the chunks
	 * @param isTransient whether the chunks are transient
	 * @param allocationSettings the allocation settings of the chunks
	 * @param creator creates the chunks
	 */
	public ChunkFactory(
			final IChunkAllocator allocator,
			final boolean isTransient,
			final IAllocationSettings allocationSettings,
			final IChunkCreator<K> creator) {
		this.allocator = allocator;
		this.isTransient = isTransient;
		this.allocationSettings = allocationSettings;
		this.creator = creator;
	}

	@Override
	public IChunk<K> createChunk(final int size) {
		return this.creator.create(this.allocator, this.allocationSettings, size);
	}

	@Override
	public IChunkAllocator getChunkAllocator() {
		return this.allocator;
	}

	@Override
	public boolean isTransient() {
		return this.isTransient;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return this.allocationSettings;
	}

}
