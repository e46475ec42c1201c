package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.pool.IThreadPoolSelector;
import com.selsaren.pool.ThreadPoolSelectors;

/**
 * Implementation of {@link IDirectMemoryChunkAllocator} based on Unsafe and slab allocation.
 *
 *
 */
public class SlabDirectChunkAllocator extends ADirectChunkAllocator {

	/**
	 * Constructor
	 */
	public SlabDirectChunkAllocator() {
		// Uses the transaction pool selector when none is given.
		super(new SlabMemoryAllocator(ThreadPoolSelectors.TRANSACTION_POOL));
	}

	/**
	 * Constructor
	 */
	public SlabDirectChunkAllocator(IThreadPoolSelector poolSelector) {
		super(new SlabMemoryAllocator(poolSelector));
	}

}
