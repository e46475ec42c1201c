package com.selsaren.chunk.array.allocator.impl;

import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.array.impl.ArrayChunkInteger;
import com.selsaren.chunk.array.impl.ArrayChunkLong;
import com.selsaren.chunk.buffer.allocator.impl.HeapBufferChunkAllocator;

/**
 * Allocator of chunks on the heap, its int and long chunks being plain Java arrays. It is its own
 * transient allocator.
 */
public class ArrayChunkAllocator extends HeapBufferChunkAllocator {

	@Override
	public IChunkInteger allocateChunkInteger(final int chunkSize, final int defaultValue) {
		return new ArrayChunkInteger(chunkSize, defaultValue);
	}

	@Override
	public IChunkLong allocateChunkLong(final int chunkSize, final long defaultValue) {
		return new ArrayChunkLong(chunkSize, defaultValue);
	}

}
