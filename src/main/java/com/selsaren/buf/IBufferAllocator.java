package com.selsaren.buf;

import java.nio.ByteBuffer;

/**
 * Allocates the byte buffers in which chunks keep their values.
 */
public interface IBufferAllocator {

	/**
	 * @param bytes The capacity of the buffer, in bytes
	 * @return A new buffer filled with zeros
	 */
	ByteBuffer allocate(int bytes);

	/**
	 * @return <code>true</code> if the buffers are allocated off-heap
	 */
	boolean isDirect();

}
