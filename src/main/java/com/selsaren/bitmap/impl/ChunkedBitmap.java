package com.selsaren.bitmap.impl;

import java.util.Arrays;

/**
 * Uncompressed bitmap stored in chunks of words, so that it grows without copying its words.
 */
public class ChunkedBitmap extends AWordBitmap {

	private static final long serialVersionUID = 1L;

	/** Order of the number of words of a chunk */
	protected static final int CHUNK_ORDER = 10;

	/** The chunks, allocated when a first bit is set in them */
	protected long[][] chunks;

	/**
	 * Creates an empty bitmap.
	 *
	 * @param size the number of bits it is expected to hold
	 */
	public ChunkedBitmap(final int size) {
		final int words = Math.max(1, (size + 63) >>> 6);
		this.chunks = new long[Math.max(1, (words + (1 << CHUNK_ORDER) - 1) >>> CHUNK_ORDER)][];
	}

	/**
	 * @param size a number of bits
	 * @return a bitmap whose bits below it are set
	 */
	public static ChunkedBitmap ones(final int size) {
		final ChunkedBitmap bitmap = new ChunkedBitmap(size);
		bitmap.not(size);
		return bitmap;
	}

	@Override
	protected long word(final int index) {
		final int chunk = index >>> CHUNK_ORDER;
		if (chunk >= this.chunks.length || this.chunks[chunk] == null) {
			return 0L;
		}
		return this.chunks[chunk][index & ((1 << CHUNK_ORDER) - 1)];
	}

	@Override
	protected void setWord(final int index, final long word) {
		final int chunk = index >>> CHUNK_ORDER;
		if (chunk >= this.chunks.length) {
			if (word == 0L) {
				return;
			}
			this.chunks = Arrays.copyOf(this.chunks, Math.max(chunk + 1, this.chunks.length << 1));
		}
		if (this.chunks[chunk] == null) {
			if (word == 0L) {
				return;
			}
			this.chunks[chunk] = new long[1 << CHUNK_ORDER];
		}
		this.chunks[chunk][index & ((1 << CHUNK_ORDER) - 1)] = word;
	}

	@Override
	protected int wordCount() {
		return this.chunks.length << CHUNK_ORDER;
	}

	@Override
	protected AWordBitmap create(final int wordCount) {
		return new ChunkedBitmap(wordCount << 6);
	}

	@Override
	public long dataSizeInBytes() {
		long size = 0L;
		for (final long[] chunk : this.chunks) {
			if (chunk != null) {
				size += (long) chunk.length * Long.BYTES;
			}
		}
		return size;
	}

	@Override
	public long sizeInBytes() {
		return 16L + (long) this.chunks.length * Long.BYTES + dataSizeInBytes();
	}

}
