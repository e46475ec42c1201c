package com.selsaren.chunk.direct.allocator.impl;

/**
 * Implementation of {@link IDirectMemoryChunkAllocator} based on Unsafe.
 *
 *
 */
public class DirectChunkAllocator extends ADirectChunkAllocator {

	/**
	 * Constructor
	 */
	public DirectChunkAllocator() {
		// Every allocation and free goes through the Unsafe-based native allocator, with no slab
		// caching.
		super(new UnsafeNativeMemoryAllocator());
	}

}
