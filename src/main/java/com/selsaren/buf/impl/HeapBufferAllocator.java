package com.selsaren.buf.impl;

import com.selsaren.buf.IBufferAllocator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Allocates buffers on the heap, in the native byte order.
 */
public class HeapBufferAllocator implements IBufferAllocator {

	/** The shared instance */
	protected static final HeapBufferAllocator INSTANCE = new HeapBufferAllocator();

	/**
	 * @return The shared allocator of heap buffers
	 */
	public static HeapBufferAllocator allocator() {
		return INSTANCE;
	}

	@Override
	public ByteBuffer allocate(int bytes) {
		return ByteBuffer.allocate(bytes).order(ByteOrder.nativeOrder());
	}

	@Override
	public boolean isDirect() {
		return false;
	}

}
