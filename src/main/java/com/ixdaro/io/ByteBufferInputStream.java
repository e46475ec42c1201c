package com.ixdaro.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An {@link InputStream} reading the remaining bytes of a {@link ByteBuffer}: each read moves the
 * position of the buffer forward.
 */
public class ByteBufferInputStream extends InputStream {

	/** The buffer to read */
	protected final ByteBuffer buffer;

	/**
	 * Constructor
	 *
	 * @param buffer the buffer to read, from its position to its limit
	 */
	public ByteBufferInputStream(final ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public int read() {
		return this.buffer.hasRemaining() ? this.buffer.get() & 0xFF : -1;
	}

	@Override
	public int read(final byte[] bytes, final int offset, final int length) {
		if (length == 0) {
			return 0;
		}
		final int count = Math.min(length, this.buffer.remaining());
		if (count == 0) {
			return -1;
		}
		this.buffer.get(bytes, offset, count);
		return count;
	}

	@Override
	public long skip(final long n) {
		final int count = (int) Math.max(0, Math.min(n, this.buffer.remaining()));
		this.buffer.position(this.buffer.position() + count);
		return count;
	}

	@Override
	public int available() {
		return this.buffer.remaining();
	}
}
