package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.chunk.direct.allocator.IBlockAllocator;
import com.selsaren.memory.impl.PlatformOperations;
import com.selsaren.util.impl.UnsafeUtil;

import gnu.trove.list.array.TLongArrayList;

/**
 * Allocator of the blocks of one size, carved out of one slab of native memory. The slab is allocated by
 * {@link #init()} and freed by {@link #release()}.
 */
public class BlockAllocator implements IBlockAllocator {

	/** Tracker of the cached memory */
	protected final ISlabMemoryTracker tracker;

	/** Size of the blocks */
	protected final long size;

	/** Size of the slab */
	protected final long blockSize;

	/** Whether the slab uses huge pages */
	protected final boolean useHugePage;

	/** Address of the slab, {@link #NULL_POINTER} until {@link #init()} */
	protected long slab = NULL_POINTER;

	/** Number of blocks of the slab ever handed out */
	protected int used;

	/** The freed blocks, handed out again before new ones */
	protected final TLongArrayList freed = new TLongArrayList();

	/**
	 * Constructor.
	 *
	 * @param tracker tracker of the cached memory
	 * @param size size of the blocks
	 * @param blockSize size of the slab, rounded down to a multiple of the size of the blocks
	 * @param useHugePage whether the slab uses huge pages
	 */
	public BlockAllocator(final ISlabMemoryTracker tracker, final long size, final long blockSize,
			final boolean useHugePage) {
		this.tracker = tracker;
		this.size = size;
		this.blockSize = Math.max(size, blockSize - blockSize % size);
		this.useHugePage = useHugePage;
	}

	/**
	 * Allocates the slab.
	 */
	public synchronized void init() {
		if (this.slab == NULL_POINTER) {
			PlatformOperations.reserveDirectMemory((int) this.blockSize);
			try {
				this.slab = UnsafeUtil.allocateMemory(this.blockSize);
			} catch (OutOfMemoryError e) {
				PlatformOperations.unreserveDirectMemory((int) this.blockSize);
				throw e;
			}
		}
	}

	@Override
	public long size() {
		return this.size;
	}

	/**
	 * @return the number of blocks the slab holds
	 */
	protected long capacity() {
		return this.blockSize / this.size;
	}

	/**
	 * @param pointer an address
	 * @return whether the address is in the slab
	 */
	public boolean contains(final long pointer) {
		return this.slab != NULL_POINTER && pointer >= this.slab && pointer < this.slab + this.blockSize;
	}

	@Override
	public synchronized long allocate() {
		if (this.slab == NULL_POINTER) {
			return NULL_POINTER;
		}
		if (!this.freed.isEmpty()) {
			this.tracker.addCacheMemory(-this.size);
			return this.freed.removeAt(this.freed.size() - 1);
		}
		if (this.used < capacity()) {
			return this.slab + this.size * this.used++;
		}
		return NULL_POINTER;
	}

	@Override
	public synchronized void free(final long pointer) {
		assert contains(pointer) : pointer + " is not in " + this;
		this.freed.add(pointer);
		this.tracker.addCacheMemory(this.size);
	}

	@Override
	public synchronized void release() {
		if (this.slab != NULL_POINTER) {
			UnsafeUtil.freeMemory(this.slab);
			PlatformOperations.unreserveDirectMemory((int) this.blockSize);
			this.tracker.addCacheMemory(-this.size * this.freed.size());
			this.freed.clear();
			this.slab = NULL_POINTER;
			this.used = 0;
		}
	}

	/**
	 * @return whether none of the blocks of the slab is in use
	 */
	public synchronized boolean isUnused() {
		return this.freed.size() == this.used;
	}

	/**
	 * @return the memory of the freed blocks kept for later allocations
	 */
	public synchronized long getCacheMemory() {
		return this.size * this.freed.size();
	}

	@Override
	public boolean hasCache() {
		return true;
	}

	@Override
	public synchronized long cacheEvictOperation(final long size) {
		if (size > this.size || this.freed.isEmpty()) {
			return NULL_POINTER;
		}
		this.tracker.addCacheMemory(-this.size);
		return this.freed.removeAt(this.freed.size() - 1);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [size=" + this.size + ", blockSize=" + this.blockSize + ", used="
				+ this.used + ", freed=" + this.freed.size() + "]";
	}

}
