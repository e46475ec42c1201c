package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.chunk.direct.allocator.IBlockAllocator;

import java.util.ArrayList;
import java.util.List;

/**
 * Allocator of the blocks of one size, creating new slabs through a factory when the existing ones are
 * full. A slab whose blocks are all freed is released once the cache is full.
 */
public class BlockAllocatorManager implements IBlockAllocator {

	/** Factory of the allocators of the slabs */
	protected final ASlabMemoryAllocator.IBlockAllocatorFactory factory;

	/** Tracker of the cached memory */
	protected final ISlabMemoryTracker tracker;

	/** Size of the blocks */
	protected final long size;

	/** Size of the slabs */
	protected final long blockSize;

	/** The allocators of the slabs */
	protected final List<IBlockAllocator> allocators = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param factory factory of the allocators of the slabs
	 * @param tracker tracker of the cached memory
	 * @param size size of the blocks
	 * @param blockSize size of the slabs
	 */
	public BlockAllocatorManager(final ASlabMemoryAllocator.IBlockAllocatorFactory factory,
			final ISlabMemoryTracker tracker, final long size, final long blockSize) {
		this.factory = factory;
		this.tracker = tracker;
		this.size = size;
		this.blockSize = blockSize;
	}

	@Override
	public long size() {
		return this.size;
	}

	@Override
	public synchronized long allocate() {
		for (final IBlockAllocator allocator : this.allocators) {
			final long address = allocator.allocate();
			if (address != NULL_POINTER) {
				return address;
			}
		}
		final IBlockAllocator allocator = this.factory.create(this.size, this.blockSize, false);
		this.allocators.add(allocator);
		return allocator.allocate();
	}

	@Override
	public synchronized void free(final long pointer) {
		for (int i = 0; i < this.allocators.size(); i++) {
			final IBlockAllocator allocator = this.allocators.get(i);
			if (allocator instanceof BlockAllocator && ((BlockAllocator) allocator).contains(pointer)) {
				allocator.free(pointer);
				// Past the cache ratio, an empty slab goes back to the system.
				if (!this.tracker.useCache() && ((BlockAllocator) allocator).isUnused()) {
					allocator.release();
					this.allocators.remove(i);
				}
				return;
			}
		}
		throw new IllegalArgumentException("Address " + pointer + " was not allocated by " + this);
	}

	@Override
	public synchronized void release() {
		for (final IBlockAllocator allocator : this.allocators) {
			allocator.release();
		}
		this.allocators.clear();
	}

	/**
	 * @return the memory of the freed blocks kept for later allocations
	 */
	public synchronized long getCacheMemory() {
		long sum = 0L;
		for (final IBlockAllocator allocator : this.allocators) {
			if (allocator instanceof BlockAllocator) {
				sum += ((BlockAllocator) allocator).getCacheMemory();
			}
		}
		return sum;
	}

	@Override
	public boolean hasCache() {
		return true;
	}

	@Override
	public synchronized long cacheEvictOperation(final long size) {
		for (final IBlockAllocator allocator : this.allocators) {
			final long address = allocator.cacheEvictOperation(size);
			if (address != NULL_POINTER) {
				return address;
			}
		}
		return NULL_POINTER;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [size=" + this.size + ", slabs=" + this.allocators.size() + ", cache="
				+ getCacheMemory() + "]";
	}

}
