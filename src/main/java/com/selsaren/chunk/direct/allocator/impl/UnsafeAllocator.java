package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.chunk.direct.allocator.IBlockAllocator;
import com.selsaren.memory.impl.PlatformOperations;
import com.selsaren.util.impl.UnsafeUtil;

/**
 * This IBlockAllocator uses the {@link UnsafeUtil} class to allocate each block.
 *
 */
public class UnsafeAllocator implements IBlockAllocator {

	/** Size of each block */
	protected final long size;
	
	/**
	 * Constructor
	 * @param size the size of the blocks allocated by this allocator
	 */
	public UnsafeAllocator(long size) {
		this.size = size;
	}
	
	@Override
	public long size() {
		return this.size;
	}

	@Override
	public long allocate() {
		PlatformOperations.reserveDirectMemory((int) this.size);
		try {
			// The budget is reserved before the native call and given back if that call throws
			// OutOfMemoryError, so reservations track live blocks.
			return UnsafeUtil.allocateMemory(this.size);
		} catch(OutOfMemoryError e) {
			PlatformOperations.unreserveDirectMemory((int) this.size);
			throw e;
		}
	}

	@Override
	public void free(long address) {
		UnsafeUtil.freeMemory(address);
		// The amount unreserved is this allocator's size, so the address must come from this
		// allocator's allocate.
		PlatformOperations.unreserveDirectMemory((int) this.size);
	}

	@Override
	public void release() {}

	@Override
	public boolean hasCache() {
		return false;
	}

	@Override
	public long cacheEvictOperation(long bytes) {
		// There is no cache, so eviction frees nothing.
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName())
		.append(" [size=")
		.append(this.size)
		.append("]");
		return sb.toString();
	}
}
