package com.selsaren.msg.keyvalue;

import java.nio.ByteBuffer;

/**
 * Interface for object pools of ByteBuffer byte buffers.
 */
public interface IKeyValueBufferPool {

	/**
	 * Obtain a {@link ByteBuffer} byte buffer of the current capacity limit. Caller guarantees to release the buffer
	 * after it is no longer used by returning it to the pool through {@link #releaseBuffer(ByteBuffer)}.
	 *
	 * @param capacity number of bytes in underlying ByteBuffer.
	 * @return a ByteBuffer byte buffer of appropriate capacity.
	 */
	ByteBuffer acquireBuffer(int capacity);

	/**
	 * Release the buffer and return it to the pool to be reused later. The buffer previously obtained from
	 * {@link #acquireBuffer(int)} <b>should be immediately returned to the pool</b> when it is no longer needed to
	 * avoid unnecessary allocation of {@link ByteBuffer} byte buffers.
	 *
	 * @param buffer byte buffer to release.
	 */
	void releaseBuffer(ByteBuffer buffer);

}
