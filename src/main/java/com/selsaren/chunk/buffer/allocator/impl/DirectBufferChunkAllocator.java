/*
 * Buffer chunk allocator that places its buffers in direct memory and hands transient allocations
 * to an array-based chunk allocator.
 */
package com.selsaren.chunk.buffer.allocator.impl;

import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.array.allocator.impl.ArrayChunkAllocator;
import com.selsaren.chunk.buffer.impl.BufferChunkAllocator;

public class DirectBufferChunkAllocator extends BufferChunkAllocator {

	/**
	 * Create an allocator that uses direct memory.
	 */
	public DirectBufferChunkAllocator() {
		super(new ArrayChunkAllocator(), DirectBufferAllocator.allocator());
	}
	
}
