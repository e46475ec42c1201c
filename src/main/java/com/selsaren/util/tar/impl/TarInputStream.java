package com.selsaren.util.tar.impl;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a tar archive (ustar, with GNU long names): {@link #getNextEntry()} moves to the next
 * entry, whose data is then read from this stream, which ends at the end of the entry.
 */
public class TarInputStream extends FilterInputStream {

	/** The size of a header block. */
	protected static final int BLOCK = 512;

	/** The bytes of the current entry not read yet. */
	protected long remaining;

	/** The padding after the data of the current entry. */
	protected long padding;

	/**
	 * Constructor.
	 *
	 * @param in the archive
	 */
	public TarInputStream(final InputStream in) {
		super(in);
	}

	/**
	 * Moves to the next entry, skipping what is left of the current one.
	 *
	 * @return the next entry, or {@code null} at the end of the archive
	 * @throws IOException on a read failure or a truncated archive
	 */
	public TarEntry getNextEntry() throws IOException {
		skipFully(remaining + padding);
		remaining = 0;
		padding = 0;
		String longName = null;
		while (true) {
			final byte[] header = in.readNBytes(BLOCK);
			if (header.length < BLOCK || isZero(header)) {
				return null;
			}
			final long size = parseOctal(header, 124, 12);
			final char type = (char) header[156];
			final long entryPadding = (BLOCK - size % BLOCK) % BLOCK;
			if (type == 'L') {
				// GNU long name: the data holds the name of the next entry.
				final byte[] name = in.readNBytes((int) size);
				skipFully(entryPadding);
				longName = cString(name, 0, name.length);
				continue;
			}
			if (type == 'x' || type == 'g') {
				// Extended headers are skipped.
				skipFully(size + entryPadding);
				continue;
			}
			String name = longName != null ? longName : cString(header, 0, 100);
			final String magic = cString(header, 257, 6);
			if (longName == null && magic.startsWith("ustar")) {
				final String prefix = cString(header, 345, 155);
				if (!prefix.isEmpty()) {
					name = prefix + "/" + name;
				}
			}
			remaining = size;
			padding = entryPadding;
			return new TarEntry(name, size, type);
		}
	}

	@Override
	public int read() throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		final int b = in.read();
		if (b < 0) {
			throw new EOFException("Truncated tar entry");
		}
		remaining--;
		return b;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		final int read = in.read(b, off, (int) Math.min(len, remaining));
		if (read < 0) {
			throw new EOFException("Truncated tar entry");
		}
		remaining -= read;
		return read;
	}

	@Override
	public long skip(final long n) throws IOException {
		final long toSkip = Math.min(n, remaining);
		skipFully(toSkip);
		remaining -= toSkip;
		return toSkip;
	}

	@Override
	public int available() throws IOException {
		return (int) Math.min(in.available(), remaining);
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	private void skipFully(final long n) throws IOException {
		long left = n;
		while (left > 0) {
			final long skipped = in.skip(left);
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new EOFException("Truncated tar archive");
				}
				left--;
			} else {
				left -= skipped;
			}
		}
	}

	private static boolean isZero(final byte[] block) {
		for (final byte b : block) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	private static String cString(final byte[] bytes, final int offset, final int length) {
		int end = offset;
		while (end < offset + length && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, offset, end - offset, StandardCharsets.UTF_8);
	}

	private static long parseOctal(final byte[] bytes, final int offset, final int length) throws IOException {
		long value = 0;
		for (int i = offset; i < offset + length; i++) {
			final byte b = bytes[i];
			if (b == 0 || b == ' ') {
				if (value != 0) {
					break;
				}
				continue;
			}
			if (b < '0' || b > '7') {
				throw new IOException("Invalid tar header: bad octal number");
			}
			value = (value << 3) + (b - '0');
		}
		return value;
	}

}
