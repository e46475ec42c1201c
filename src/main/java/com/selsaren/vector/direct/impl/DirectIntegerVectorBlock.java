package com.selsaren.vector.direct.impl;

import com.selsaren.chunk.INativeMemoryAllocator;

/**
 * A block of native memory holding the int elements of direct vectors.
 */
public class DirectIntegerVectorBlock extends ADirectVectorBlock {

	/**
	 * Allocates a block of zeros.
	 *
	 * @param capacity the number of elements
	 * @param allocator the allocator of the native memory
	 */
	public DirectIntegerVectorBlock(final int capacity, final INativeMemoryAllocator allocator) {
		super(capacity, 2, allocator);
	}

}
