package com.selsaren.util.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;

/**
 * An input stream whose underlying stream is read ahead in a background task, so that reading it
 * (for instance decompressing it) overlaps with the consumption of its data. The underlying stream
 * is read until its end but not closed.
 */
public class BackgroundInputStream extends InputStream {

	/** The size of the blocks read ahead. */
	protected static final int BLOCK_SIZE = 64 * 1024;

	/** The number of blocks read ahead. */
	protected static final int BLOCK_COUNT = 4;

	/** Marks the end of the underlying stream. */
	protected static final byte[] END = new byte[0];

	/** The blocks read ahead. */
	protected final BlockingQueue<byte[]> blocks = new ArrayBlockingQueue<>(BLOCK_COUNT);

	/** The failure of the background reading, if any. */
	protected volatile IOException failure;

	/** Whether the stream was closed: the background task then stops. */
	protected volatile boolean closed;

	/** The block being consumed. */
	protected byte[] current;

	/** The position in the current block. */
	protected int position;

	/**
	 * Constructor: starts reading the underlying stream in the pool.
	 *
	 * @param underlying the underlying stream
	 * @param pool the pool running the reading
	 */
	public BackgroundInputStream(final InputStream underlying, final ExecutorService pool) {
		pool.execute(() -> readAhead(underlying));
	}

	/**
	 * Reads the underlying stream into blocks.
	 *
	 * @param underlying the underlying stream
	 */
	protected void readAhead(final InputStream underlying) {
		boolean interrupted = false;
		try {
			final byte[] buffer = new byte[BLOCK_SIZE];
			int read;
			while (!closed && (read = underlying.readNBytes(buffer, 0, BLOCK_SIZE)) > 0) {
				blocks.put(Arrays.copyOf(buffer, read));
			}
		} catch (IOException e) {
			failure = e;
		} catch (InterruptedException e) {
			failure = new InterruptedIOException("The background reading was interrupted");
			interrupted = true;
		} finally {
			// The interrupt flag, also left set by an interruptible underlying stream, is restored
			// only once the end marker is put: a set flag makes the put fail at once.
			interrupted |= Thread.interrupted();
			try {
				if (!closed) {
					blocks.put(END);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Makes the next bytes available.
	 *
	 * @return {@code false} at the end of the stream
	 * @throws IOException if the background reading failed
	 */
	protected boolean fill() throws IOException {
		if (current == END) {
			return false;
		}
		if (current == null || position == current.length) {
			try {
				current = blocks.take();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while waiting for data");
			}
			position = 0;
			if (current == END) {
				if (failure != null) {
					throw failure;
				}
				return false;
			}
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		if (closed) {
			throw new IOException("The stream is closed");
		}
		return fill() ? current[position++] & 0xFF : -1;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		if (closed) {
			throw new IOException("The stream is closed");
		}
		if (len == 0) {
			return 0;
		}
		if (!fill()) {
			return -1;
		}
		final int count = Math.min(len, current.length - position);
		System.arraycopy(current, position, b, off, count);
		position += count;
		return count;
	}

	@Override
	public void close() {
		closed = true;
		// Frees the background task if it waits for room.
		blocks.clear();
	}

}
