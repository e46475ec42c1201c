/*
 * Buffer chunk allocator whose buffers live on the heap, built through the parent constructor that
 * takes only a buffer allocator.
 */
package com.selsaren.chunk.buffer.allocator.impl;

import com.selsaren.buf.impl.HeapBufferAllocator;
import com.selsaren.chunk.buffer.impl.BufferChunkAllocator;

public class HeapBufferChunkAllocator extends BufferChunkAllocator {

	public HeapBufferChunkAllocator() {
		super(HeapBufferAllocator.allocator());
	}
}
