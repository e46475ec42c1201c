package com.selsaren.buf.impl;

import com.selsaren.util.impl.UnsafeUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Utilities on buffers.
 */
public class Buffers {

	/** Utility class */
	private Buffers() {}

	/**
	 * Frees at once the off-heap memory of a direct buffer, without waiting for its garbage
	 * collection. A heap buffer, or a view of another buffer, is left to the garbage collector. The
	 * buffer must not be used afterwards.
	 *
	 * @param buffer The buffer
	 */
	public static void destroyBuffer(Buffer buffer) {
		if (buffer instanceof ByteBuffer && buffer.isDirect()) {
			try {
				UnsafeUtil.getUnsafe().invokeCleaner((ByteBuffer) buffer);
			} catch (IllegalArgumentException e) {
				// A slice or a duplicate has no cleaner: its memory goes with the buffer it views
			}
		}
	}

}
