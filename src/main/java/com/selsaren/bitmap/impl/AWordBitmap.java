package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIterator;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.bitmap.IMatchProcedure;

/**
 * Base of the uncompressed bitmaps: bit {@code i} is bit {@code i & 63} of word {@code i >>> 6}. The words
 * beyond the storage read as zeros, and the storage grows when they are written.
 */
public abstract class AWordBitmap implements IClearableBitmap {

	private static final long serialVersionUID = 1L;

	/**
	 * @param index the index of a word
	 * @return the word, zero beyond the storage
	 */
	protected abstract long word(int index);

	/**
	 * Writes a word, growing the storage if needed.
	 *
	 * @param index the index of the word
	 * @param word its value
	 */
	protected abstract void setWord(int index, long word);

	/**
	 * @return the number of words of the storage
	 */
	protected abstract int wordCount();

	/**
	 * @param wordCount a number of words
	 * @return a new empty bitmap of the same class
	 */
	protected abstract AWordBitmap create(int wordCount);

	/**
	 * @param bitmap a bitmap
	 * @return its words
	 */
	protected static long[] wordsOf(final IBitmap bitmap) {
		if (bitmap instanceof AWordBitmap) {
			final AWordBitmap b = (AWordBitmap) bitmap;
			final long[] words = new long[b.wordCount()];
			for (int i = 0; i < words.length; i++) {
				words[i] = b.word(i);
			}
			return words;
		}
		if (bitmap instanceof QFSBitmap) {
			return ((QFSBitmap) bitmap).toWords();
		}
		final int last = bitmap.getLast();
		final long[] words = new long[last < 0 ? 0 : (last >>> 6) + 1];
		bitmap.forEachBit(row -> {
			words[row >>> 6] |= 1L << row;
			return true;
		});
		return words;
	}

	/**
	 * Replaces the words of this bitmap.
	 *
	 * @param words the new words
	 */
	protected void setWords(final long[] words) {
		final int count = Math.max(words.length, wordCount());
		for (int i = 0; i < count; i++) {
			setWord(i, i < words.length ? words[i] : 0L);
		}
	}

	/**
	 * Combines two arrays of words.
	 */
	@FunctionalInterface
	protected interface IWordOperator {

		/**
		 * @param left a word of the left bitmap
		 * @param right the word of the right bitmap
		 * @return the combined word
		 */
		long apply(long left, long right);

	}

	/** The intersection */
	protected static final IWordOperator AND = (l, r) -> l & r;
	/** The union */
	protected static final IWordOperator OR = (l, r) -> l | r;
	/** The symmetric difference */
	protected static final IWordOperator XOR = (l, r) -> l ^ r;
	/** The difference */
	protected static final IWordOperator AND_NOT = (l, r) -> l & ~r;

	/**
	 * @param left some words
	 * @param right other words
	 * @param operator the combination
	 * @return the combined words
	 */
	protected static long[] combine(final long[] left, final long[] right, final IWordOperator operator) {
		final long[] result = new long[Math.max(left.length, right.length)];
		for (int i = 0; i < result.length; i++) {
			result[i] = operator.apply(i < left.length ? left[i] : 0L, i < right.length ? right[i] : 0L);
		}
		return result;
	}

	/**
	 * @param filter a bitmap
	 * @param operator a combination
	 * @return a new bitmap, combining this bitmap with the filter
	 */
	protected AWordBitmap combine(final IBitmap filter, final IWordOperator operator) {
		final long[] words = combine(wordsOf(this), wordsOf(filter), operator);
		final AWordBitmap result = create(words.length);
		result.setWords(words);
		return result;
	}

	@Override
	public void set(final int row) {
		final int index = row >>> 6;
		setWord(index, word(index) | (1L << row));
	}

	@Override
	public void setRange(final int from, final int to) {
		for (int row = from; row < to; row++) {
			set(row);
		}
	}

	@Override
	public void clear(final int index) {
		final int w = index >>> 6;
		if (w < wordCount()) {
			setWord(w, word(w) & ~(1L << index));
		}
	}

	@Override
	public boolean get(final int row) {
		return row >= 0 && (word(row >>> 6) & (1L << row)) != 0L;
	}

	@Override
	public int getLast() {
		for (int i = wordCount() - 1; i >= 0; i--) {
			final long w = word(i);
			if (w != 0L) {
				return (i << 6) + 63 - Long.numberOfLeadingZeros(w);
			}
		}
		return -1;
	}

	@Override
	public void clear() {
		for (int i = 0; i < wordCount(); i++) {
			setWord(i, 0L);
		}
	}

	@Override
	public int cardinality() {
		int count = 0;
		for (int i = 0; i < wordCount(); i++) {
			count += Long.bitCount(word(i));
		}
		return count;
	}

	@Override
	public boolean isEmpty() {
		for (int i = 0; i < wordCount(); i++) {
			if (word(i) != 0L) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void and(final IBitmap first, final IBitmap second) {
		setWords(combine(wordsOf(first), wordsOf(second), AND));
	}

	@Override
	public void or(final IBitmap first, final IBitmap second) {
		setWords(combine(wordsOf(first), wordsOf(second), OR));
	}

	@Override
	public void xor(final IBitmap first, final IBitmap second) {
		setWords(combine(wordsOf(first), wordsOf(second), XOR));
	}

	@Override
	public void andNot(final IBitmap first, final IBitmap second) {
		setWords(combine(wordsOf(first), wordsOf(second), AND_NOT));
	}

	@Override
	public IClearableBitmap and(final IBitmap filter) {
		return combine(filter, AND);
	}

	@Override
	public IClearableBitmap or(final IBitmap filter) {
		return combine(filter, OR);
	}

	@Override
	public IClearableBitmap xor(final IBitmap filter) {
		return combine(filter, XOR);
	}

	@Override
	public IClearableBitmap andNot(final IBitmap filter) {
		return combine(filter, AND_NOT);
	}

	@Override
	public void bulkSet(final IClearableBitmap bitmap) {
		setWords(combine(wordsOf(this), wordsOf(bitmap), OR));
	}

	/**
	 * Flips the bits below a bound.
	 *
	 * @param to the bound, excluded
	 */
	@Override
	public void not(final int to) {
		final int full = to >>> 6;
		for (int i = 0; i < full; i++) {
			setWord(i, ~word(i));
		}
		final int rest = to & 63;
		if (rest != 0) {
			setWord(full, word(full) ^ ((1L << rest) - 1));
		}
	}

	/**
	 * @param from a row
	 * @return the first set row from it, or -1
	 */
	protected int nextSetBit(final int from) {
		if (from < 0) {
			return nextSetBit(0);
		}
		int index = from >>> 6;
		if (index >= wordCount()) {
			return -1;
		}
		long w = word(index) & (-1L << from);
		while (true) {
			if (w != 0L) {
				return (index << 6) + Long.numberOfTrailingZeros(w);
			}
			if (++index >= wordCount()) {
				return -1;
			}
			w = word(index);
		}
	}

	@Override
	public void forEachBit(final IMatchProcedure procedure) {
		for (int row = nextSetBit(0); row >= 0; row = nextSetBit(row + 1)) {
			if (!procedure.match(row)) {
				return;
			}
		}
	}

	@Override
	public IBitmapIterator getIterator() {
		return new IBitmapIterator() {

			private int next = nextSetBit(0);

			@Override
			public boolean hasNext() {
				return this.next >= 0;
			}

			@Override
			public int next() {
				final int current = this.next;
				this.next = nextSetBit(current + 1);
				return current;
			}

			@Override
			public int peek() {
				return this.next;
			}

			@Override
			public void rewind() {
				this.next = nextSetBit(0);
			}

			@Override
			public void jumpTo(final int i) {
				this.next = nextSetBit(i);
			}

		};
	}

	@Override
	public long sizeInBytes() {
		return 16L + (long) wordCount() * Long.BYTES;
	}

	@Override
	public long dataSizeInBytes() {
		return (long) wordCount() * Long.BYTES;
	}

	@Override
	public AWordBitmap clone() {
		final AWordBitmap clone = create(wordCount());
		clone.setWords(wordsOf(this));
		return clone;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof IBitmap)) {
			return false;
		}
		final long[] mine = wordsOf(this);
		final long[] other = wordsOf((IBitmap) obj);
		for (int i = 0; i < Math.max(mine.length, other.length); i++) {
			if ((i < mine.length ? mine[i] : 0L) != (i < other.length ? other[i] : 0L)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 1;
		final int last = getLast();
		for (int i = 0; last >= 0 && i <= (last >>> 6); i++) {
			hash = 31 * hash + Long.hashCode(word(i));
		}
		return hash;
	}

	@Override
	public String toString() {
		return IBitmap.toString(this);
	}

}
