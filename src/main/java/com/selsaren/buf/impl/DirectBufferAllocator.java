package com.selsaren.buf.impl;

import com.selsaren.buf.IBufferAllocator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Allocates off-heap buffers, in the native byte order.
 */
public class DirectBufferAllocator implements IBufferAllocator {

	/** The shared instance */
	protected static final DirectBufferAllocator INSTANCE = new DirectBufferAllocator();

	/**
	 * @return The shared allocator of off-heap buffers
	 */
	public static DirectBufferAllocator allocator() {
		return INSTANCE;
	}

	@Override
	public ByteBuffer allocate(int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	@Override
	public boolean isDirect() {
		return true;
	}

}
