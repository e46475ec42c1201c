/*
 * Checks that a long chunk allocated in heap buffers starts with every slot at the default value
 * it was given.
 */
package com.selsaren.chunk.buffer.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selsaren.buf.impl.HeapBufferAllocator;
import com.selsaren.chunk.IChunkLong;

import org.junit.jupiter.api.Test;

/**
 * Tests the chunks allocated in buffers by a {@link BufferChunkAllocator}.
 */
public class BufferChunkAllocatorTest {

	@Test
	public void testLongChunkStartsWithTheDefaultValue() {
		// The default -1 differs from zero, so the check fails if the slots are left zero-filled.
		final IChunkLong chunk = new BufferChunkAllocator(HeapBufferAllocator.allocator()).allocateChunkLong(4, -1L);
		for (int i = 0; i < chunk.capacity(); i++) {
			assertEquals(-1L, chunk.readLong(i));
		}
	}

}
