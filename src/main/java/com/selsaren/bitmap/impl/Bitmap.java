package com.selsaren.bitmap.impl;

import java.util.Arrays;

/**
 * Uncompressed bitmap stored in one array of words, grown by doubling.
 */
public class Bitmap extends AWordBitmap {

	private static final long serialVersionUID = 1L;

	/** The words */
	protected long[] words;

	/**
	 * Creates an empty bitmap of one word.
	 */
	public Bitmap() {
		this(1);
	}

	/**
	 * Creates an empty bitmap.
	 *
	 * @param capacity the number of words allocated
	 */
	public Bitmap(final int capacity) {
		this.words = new long[Math.max(1, capacity)];
	}

	/**
	 * @param bitCount a number of bits
	 * @return the number of words holding them
	 */
	public static int computeTargetCapacity(final int bitCount) {
		return (bitCount + 63) >>> 6;
	}

	/**
	 * Allocates the words of a number of bits at once, so that setting them does not grow the bitmap.
	 *
	 * @param bitCount the number of bits the bitmap must hold
	 */
	public void ensureCapacity(final int bitCount) {
		final int wordCount = computeTargetCapacity(bitCount);
		if (wordCount > this.words.length) {
			this.words = Arrays.copyOf(this.words, wordCount);
		}
	}

	@Override
	protected long word(final int index) {
		return index < this.words.length ? this.words[index] : 0L;
	}

	@Override
	protected void setWord(final int index, final long word) {
		if (index >= this.words.length) {
			if (word == 0L) {
				return;
			}
			this.words = Arrays.copyOf(this.words, Math.max(index + 1, this.words.length << 1));
		}
		this.words[index] = word;
	}

	@Override
	protected int wordCount() {
		return this.words.length;
	}

	@Override
	protected AWordBitmap create(final int wordCount) {
		return new Bitmap(wordCount);
	}

}
