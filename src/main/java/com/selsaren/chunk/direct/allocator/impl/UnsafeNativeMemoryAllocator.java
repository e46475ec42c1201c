package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.memory.impl.PlatformOperations;
import com.selsaren.util.impl.UnsafeUtil;

/**
 * Implementation of {@link INativeMemoryAllocator} allocating every block with Unsafe.
 */
public class UnsafeNativeMemoryAllocator implements INativeMemoryAllocator {

	@Override
	public long allocateMemory(long bytes, int nodeId) {
		// The budget is reserved first and given back if the native call fails.
		PlatformOperations.reserveDirectMemory((int) bytes);
		try {
			return UnsafeUtil.allocateMemory(bytes);
		} catch (OutOfMemoryError e) {
			PlatformOperations.unreserveDirectMemory((int) bytes);
			throw e;
		}
	}

	@Override
	public void freeMemory(long address, long bytes, int numaNodeId) {
		UnsafeUtil.freeMemory(address);
		PlatformOperations.unreserveDirectMemory((int) bytes);
	}

	@Override
	public int getNode() {
		// This allocator is not NUMA-aware.
		return 0;
	}

}
