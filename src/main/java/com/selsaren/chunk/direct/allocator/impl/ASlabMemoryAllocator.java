package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.direct.allocator.IBlockAllocator;
import com.selsaren.pool.IThreadPoolSelector;
import com.syvirel.fwk.util.MessageUtil;

/**
 * {@link INativeMemoryAllocator} carving the native memory blocks out of larger slabs, through one
 * {@link NumaNodeBlockAllocator} per NUMA node. Freed blocks may be kept in cache for later allocations
 * of the same size, within the ratio of the memory given to the cache.
 */
public abstract class ASlabMemoryAllocator implements INativeMemoryAllocator {

	/** Default ratio of the maximum memory that can be kept in cache */
	public static final double RATIO = 0.1;

	/** Default size of the slabs, from which the blocks are carved */
	public static final long VIRTUAL_BLOCK_SIZE = 4L * 1024 * 1024;

	/** Tracker of the reserved and cached memory, shared by all the block allocators */
	protected final ISlabMemoryTracker tracker;

	/** Selector of the pools whose threads allocate */
	protected final IThreadPoolSelector poolSelector;

	/** The allocator of the NUMA node */
	protected final NumaNodeBlockAllocator nodeAllocator;

	/**
	 * Constructor.
	 *
	 * @param maxMemory the maximum memory that can be reserved
	 * @param cacheRatio the ratio of the maximum memory that can be kept in cache
	 * @param poolSelector the selector of the pools whose threads allocate
	 */
	protected ASlabMemoryAllocator(final long maxMemory, final double cacheRatio,
			final IThreadPoolSelector poolSelector) {
		this.tracker = new SlabMemoryTracker(cacheRatio > 0, cacheRatio, maxMemory);
		this.poolSelector = poolSelector;
		this.nodeAllocator = new NumaNodeBlockAllocator(this, VIRTUAL_BLOCK_SIZE, 0);
	}

	/**
	 * Creates the factory of the block allocators of a NUMA node.
	 *
	 * @param nodeId the NUMA node
	 * @return the factory
	 */
	protected abstract IBlockAllocatorFactory createBlockAllocatorFactory(int nodeId);

	/**
	 * @param size a size in bytes
	 * @return whether this much memory can still be reserved
	 */
	protected abstract boolean hasEnoughMemorySpace(long size);

	@Override
	public long allocateMemory(final long bytes, final int nodeId) {
		synchronized (this.tracker) {
			if (!hasEnoughMemorySpace(bytes)) {
				throw new OutOfMemoryError("Cannot allocate " + MessageUtil.printDataSize(bytes) + " of native memory: "
						+ MessageUtil.printDataSize(this.tracker.getReservedMemory()) + " are reserved out of "
						+ getMaxDirectMemory());
			}
			this.tracker.addReservedMemory(bytes);
		}
		boolean allocated = false;
		try {
			final long address = this.nodeAllocator.allocateMemory(bytes, nodeId);
			if (address == IBlockAllocator.NULL_POINTER) {
				throw new OutOfMemoryError("Could not allocate " + MessageUtil.printDataSize(bytes) + " of native memory.");
			}
			allocated = true;
			return address;
		} finally {
			if (!allocated) {
				this.tracker.addReservedMemory(-bytes);
			}
		}
	}

	@Override
	public void freeMemory(final long address, final long bytes, final int numaNodeId) {
		this.nodeAllocator.freeMemory(address, bytes, numaNodeId);
		this.tracker.addReservedMemory(-bytes);
	}

	@Override
	public int getNode() {
		return this.nodeAllocator.getNode();
	}

	/**
	 * @return the maximum memory that can be reserved, printed
	 */
	public String getMaxDirectMemory() {
		return MessageUtil.printDataSize(this.tracker.getMaxMemory());
	}

	/**
	 * @param allocator a block allocator
	 * @return the description of the allocator
	 */
	public static String allocatorInfo(final IBlockAllocator allocator) {
		if (allocator == null) {
			return "none";
		}
		final StringBuilder sb = new StringBuilder(allocator.getClass().getSimpleName())
				.append(" [blockSize=").append(MessageUtil.printDataSize(allocator.size()));
		if (allocator instanceof BlockAllocatorManager) {
			sb.append(", cache=").append(MessageUtil.printDataSize(((BlockAllocatorManager) allocator).getCacheMemory()));
		}
		return sb.append("]").toString();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [max=" + getMaxDirectMemory() + ", reserved="
				+ MessageUtil.printDataSize(this.tracker.getReservedMemory()) + ", " + this.nodeAllocator + "]";
	}

	/**
	 * Factory of the allocators of the blocks of one size.
	 */
	@FunctionalInterface
	public interface IBlockAllocatorFactory {

		/**
		 * Creates a block allocator.
		 *
		 * @param size the size of the blocks
		 * @param blockSize the size of the slab the blocks are carved from
		 * @param useHugePage whether the slab uses huge pages
		 * @return the block allocator
		 */
		IBlockAllocator create(long size, long blockSize, boolean useHugePage);

	}

}
