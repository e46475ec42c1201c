package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIterator;
import com.selsaren.bitmap.IMatchProcedure;

import java.util.Arrays;

/**
 * Compressed bitmap. Its buffer holds, after a header of two words (the index of the last marker word
 * and the number of words of the bitmap), a sequence of runs, as read by {@link QFSRun}:
 * <ul>
 * <li>a marker word: its fill length in bits 0-21, its literal count in bits 22-43, a sparse literal in
 * bits 44-61, the sparse flag in bit 62 and the fill bit in bit 63;</li>
 * <li>the literal words of the run.</li>
 * </ul>
 * A run stands for its fill words (all ones or all zeros), then its sparse literal, then its literals.
 * A sparse literal is a word of at most 3 bits, stored as the three 6-bit indexes of its bits.
 */
public class QFSBitmap implements IBitmap {

	private static final long serialVersionUID = 1L;

	/** Index of the first marker word */
	protected static final int FIRST_MARKER = 2;
	/** Mask of the fill length of a marker */
	protected static final long FILL_MASK = 0x3fffffL;
	/** Shift of the literal count of a marker */
	protected static final int LITERAL_SHIFT = 22;
	/** Maximum fill length or literal count of a run */
	protected static final int MAX_COUNT = (int) FILL_MASK;
	/** Shift of the sparse literal of a marker */
	protected static final int SPARSE_SHIFT = 44;
	/** Mask of the sparse literal of a marker */
	protected static final long SPARSE_MASK = 0x3ffffL << SPARSE_SHIFT;
	/** Sparse flag of a marker */
	protected static final long SPARSE_BIT = 0x4000000000000000L;
	/** Fill bit of a marker */
	protected static final long FILL_BIT = 0x8000000000000000L;

	/** The buffer */
	protected long[] buffer;

	/**
	 * Creates an empty bitmap.
	 */
	public QFSBitmap() {
		this(16);
	}

	/**
	 * Creates an empty bitmap.
	 *
	 * @param initialBufferSize the initial size of the buffer, at least 3 words
	 */
	public QFSBitmap(final int initialBufferSize) {
		this.buffer = new long[Math.max(FIRST_MARKER + 1, initialBufferSize)];
		this.buffer[0] = FIRST_MARKER;
	}

	/**
	 * @return a new empty bitmap
	 */
	public static QFSBitmap createEmpty() {
		return new QFSBitmap(FIRST_MARKER + 1);
	}

	/**
	 * @param size a number of bits
	 * @return a bitmap whose bits below it are set
	 */
	public static QFSBitmap ones(final int size) {
		final QFSBitmap bitmap = new QFSBitmap();
		bitmap.appendFills(size >>> 6, true);
		if ((size & 63) != 0) {
			bitmap.appendWord((1L << size) - 1);
		}
		return bitmap;
	}

	/**
	 * @param marker a marker word with a sparse literal
	 * @return the literal
	 */
	public static long getSparseLiteral(final long marker) {
		return (1L << ((marker >>> SPARSE_SHIFT) & 63)) | (1L << ((marker >>> (SPARSE_SHIFT + 6)) & 63))
				| (1L << ((marker >>> (SPARSE_SHIFT + 12)) & 63));
	}

	/**
	 * @param word a word of one to three bits
	 * @return its encoding in a marker word
	 */
	protected static long encodeSparse(final long word) {
		final int p1 = Long.numberOfTrailingZeros(word);
		final long rest = word & ~(1L << p1);
		final int p2 = rest == 0L ? p1 : Long.numberOfTrailingZeros(rest);
		final long last = rest & ~(1L << p2);
		final int p3 = last == 0L ? p2 : Long.numberOfTrailingZeros(last);
		return ((long) p1 << SPARSE_SHIFT) | ((long) p2 << (SPARSE_SHIFT + 6)) | ((long) p3 << (SPARSE_SHIFT + 12));
	}

	/**
	 * @return the number of words of the bitmap
	 */
	protected int wordCount() {
		return (int) this.buffer[1];
	}

	/**
	 * @param length a number of words the buffer must hold
	 */
	protected void ensureCapacity(final int length) {
		if (length > this.buffer.length) {
			this.buffer = Arrays.copyOf(this.buffer, Math.max(length, this.buffer.length << 1));
		}
	}

	/**
	 * Starts a new run after the last one.
	 *
	 * @return the index of its marker
	 */
	protected int newMarker() {
		final int last = (int) this.buffer[0];
		final int marker = last + 1 + (int) ((this.buffer[last] >>> LITERAL_SHIFT) & FILL_MASK);
		ensureCapacity(marker + 2);
		this.buffer[marker] = 0L;
		this.buffer[0] = marker;
		return marker;
	}

	/**
	 * Appends fill words.
	 *
	 * @param count the number of words
	 * @param bit whether they are all ones
	 */
	protected void appendFills(long count, final boolean bit) {
		while (count > 0) {
			int marker = (int) this.buffer[0];
			long m = this.buffer[marker];
			final int fill = (int) (m & FILL_MASK);
			final boolean extendable = (m & (SPARSE_BIT | (FILL_MASK << LITERAL_SHIFT))) == 0L
					&& (fill == 0 || ((m & FILL_BIT) != 0) == bit) && fill < MAX_COUNT;
			if (!extendable) {
				marker = newMarker();
				m = 0L;
			}
			final int added = (int) Math.min(count, MAX_COUNT - (m & FILL_MASK));
			m += added;
			this.buffer[marker] = bit ? m | FILL_BIT : m & ~FILL_BIT;
			this.buffer[1] += added;
			count -= added;
		}
	}

	/**
	 * Appends a word.
	 *
	 * @param word the word
	 */
	protected void appendWord(final long word) {
		if (word == 0L || word == -1L) {
			appendFills(1, word == -1L);
			return;
		}
		int marker = (int) this.buffer[0];
		long m = this.buffer[marker];
		final int literals = (int) ((m >>> LITERAL_SHIFT) & FILL_MASK);
		if (literals == 0 && (m & SPARSE_BIT) == 0L && Long.bitCount(word) <= 3) {
			this.buffer[marker] = m | SPARSE_BIT | encodeSparse(word);
		} else {
			if (literals >= MAX_COUNT) {
				marker = newMarker();
				m = 0L;
			}
			final int count = (int) ((m >>> LITERAL_SHIFT) & FILL_MASK);
			ensureCapacity(marker + count + 2);
			this.buffer[marker + count + 1] = word;
			this.buffer[marker] = m + (1L << LITERAL_SHIFT);
		}
		this.buffer[1]++;
	}

	/**
	 * Removes the last word, unless its run would become empty.
	 *
	 * @return whether the last word could be removed in place
	 */
	protected boolean canRemoveLastWord() {
		final int marker = (int) this.buffer[0];
		final long m = this.buffer[marker];
		final int runSize = (int) (m & FILL_MASK) + (int) ((m >>> LITERAL_SHIFT) & FILL_MASK)
				+ ((m & SPARSE_BIT) != 0L ? 1 : 0);
		return runSize > 1 || marker == FIRST_MARKER;
	}

	/**
	 * Removes the last word; {@link #canRemoveLastWord()} must hold.
	 *
	 * @return the word
	 */
	protected long removeLastWord() {
		final int marker = (int) this.buffer[0];
		final long m = this.buffer[marker];
		final int literals = (int) ((m >>> LITERAL_SHIFT) & FILL_MASK);
		final long word;
		if (literals > 0) {
			word = this.buffer[marker + literals];
			this.buffer[marker] = m - (1L << LITERAL_SHIFT);
		} else if ((m & SPARSE_BIT) != 0L) {
			word = getSparseLiteral(m);
			this.buffer[marker] = m & ~(SPARSE_BIT | SPARSE_MASK);
		} else {
			word = (m & FILL_BIT) != 0L ? -1L : 0L;
			final long remaining = m - 1;
			this.buffer[marker] = (remaining & FILL_MASK) == 0L ? remaining & ~FILL_BIT : remaining;
		}
		this.buffer[1]--;
		return word;
	}

	/**
	 * @return the words of the bitmap
	 */
	public long[] toWords() {
		final int count = wordCount();
		final long[] words = new long[count];
		if (count == 0) {
			return words;
		}
		final QFSRun run = new QFSRun(this.buffer, FIRST_MARKER, (int) this.buffer[0]);
		for (int i = 0; i < count; i++) {
			words[i] = run.getWord();
		}
		return words;
	}

	/**
	 * Replaces the content of this bitmap.
	 *
	 * @param words the new words
	 */
	protected void setWords(final long[] words) {
		int count = words.length;
		while (count > 0 && words[count - 1] == 0L) {
			count--;
		}
		Arrays.fill(this.buffer, 0L);
		this.buffer[0] = FIRST_MARKER;
		for (int i = 0; i < count; i++) {
			appendWord(words[i]);
		}
	}

	/**
	 * @param words some words
	 * @return a new bitmap of these words
	 */
	protected static QFSBitmap of(final long[] words) {
		final QFSBitmap bitmap = new QFSBitmap();
		bitmap.setWords(words);
		return bitmap;
	}

	@Override
	public void set(final int row) {
		final int index = row >>> 6;
		final long bit = 1L << row;
		final int count = wordCount();
		if (index >= count) {
			appendFills(index - count, false);
			appendWord(bit);
		} else if (index == count - 1 && canRemoveLastWord()) {
			appendWord(removeLastWord() | bit);
		} else if (!get(row)) {
			final long[] words = toWords();
			words[index] |= bit;
			setWords(words);
		}
	}

	@Override
	public boolean get(final int row) {
		final int index = row >>> 6;
		if (row < 0 || index >= wordCount()) {
			return false;
		}
		final QFSRun run = new QFSRun(this.buffer, FIRST_MARKER, (int) this.buffer[0]);
		run.discard(index);
		return (run.getWord() & (1L << row)) != 0L;
	}

	@Override
	public int getLast() {
		final long[] words = toWords();
		for (int i = words.length - 1; i >= 0; i--) {
			if (words[i] != 0L) {
				return (i << 6) + 63 - Long.numberOfLeadingZeros(words[i]);
			}
		}
		return -1;
	}

	@Override
	public void clear() {
		setWords(new long[0]);
	}

	@Override
	public int cardinality() {
		int cardinality = 0;
		for (final long word : toWords()) {
			cardinality += Long.bitCount(word);
		}
		return cardinality;
	}

	@Override
	public boolean isEmpty() {
		for (final long word : toWords()) {
			if (word != 0L) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void and(final IBitmap first, final IBitmap second) {
		setWords(AWordBitmap.combine(AWordBitmap.wordsOf(first), AWordBitmap.wordsOf(second), AWordBitmap.AND));
	}

	@Override
	public QFSBitmap and(final IBitmap filter) {
		return of(AWordBitmap.combine(toWords(), AWordBitmap.wordsOf(filter), AWordBitmap.AND));
	}

	@Override
	public void or(final IBitmap first, final IBitmap second) {
		setWords(AWordBitmap.combine(AWordBitmap.wordsOf(first), AWordBitmap.wordsOf(second), AWordBitmap.OR));
	}

	@Override
	public QFSBitmap or(final IBitmap filter) {
		return of(AWordBitmap.combine(toWords(), AWordBitmap.wordsOf(filter), AWordBitmap.OR));
	}

	@Override
	public void xor(final IBitmap first, final IBitmap second) {
		setWords(AWordBitmap.combine(AWordBitmap.wordsOf(first), AWordBitmap.wordsOf(second), AWordBitmap.XOR));
	}

	@Override
	public QFSBitmap xor(final IBitmap filter) {
		return of(AWordBitmap.combine(toWords(), AWordBitmap.wordsOf(filter), AWordBitmap.XOR));
	}

	@Override
	public void andNot(final IBitmap first, final IBitmap second) {
		setWords(AWordBitmap.combine(AWordBitmap.wordsOf(first), AWordBitmap.wordsOf(second), AWordBitmap.AND_NOT));
	}

	@Override
	public QFSBitmap andNot(final IBitmap filter) {
		return of(AWordBitmap.combine(toWords(), AWordBitmap.wordsOf(filter), AWordBitmap.AND_NOT));
	}

	/**
	 * Flips the bits below a bound.
	 *
	 * @param to the bound, excluded
	 */
	@Override
	public void not(final int to) {
		final long[] current = toWords();
		final long[] words = Arrays.copyOf(current, Math.max(current.length, (to + 63) >>> 6));
		for (int i = 0; i < (to >>> 6); i++) {
			words[i] = ~words[i];
		}
		if ((to & 63) != 0) {
			words[to >>> 6] ^= (1L << to) - 1;
		}
		setWords(words);
	}

	@Override
	public void forEachBit(final IMatchProcedure procedure) {
		final long[] words = toWords();
		for (int i = 0; i < words.length; i++) {
			long word = words[i];
			while (word != 0L) {
				if (!procedure.match((i << 6) + Long.numberOfTrailingZeros(word))) {
					return;
				}
				word &= word - 1;
			}
		}
	}

	@Override
	public IBitmapIterator getIterator() {
		final Bitmap snapshot = new Bitmap(wordCount());
		snapshot.setWords(toWords());
		return snapshot.getIterator();
	}

	@Override
	public long sizeInBytes() {
		return 16L + (long) this.buffer.length * Long.BYTES;
	}

	@Override
	public long dataSizeInBytes() {
		final int last = (int) this.buffer[0];
		return (last + 1 + ((this.buffer[last] >>> LITERAL_SHIFT) & FILL_MASK)) * Long.BYTES;
	}

	@Override
	public QFSBitmap clone() {
		final QFSBitmap clone = new QFSBitmap(this.buffer.length);
		System.arraycopy(this.buffer, 0, clone.buffer, 0, this.buffer.length);
		return clone;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof IBitmap && Arrays.equals(trimmed(toWords()), trimmed(AWordBitmap.wordsOf((IBitmap) obj)));
	}

	/**
	 * @param words some words
	 * @return the words without their trailing zeros
	 */
	private static long[] trimmed(final long[] words) {
		int count = words.length;
		while (count > 0 && words[count - 1] == 0L) {
			count--;
		}
		return Arrays.copyOf(words, count);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(trimmed(toWords()));
	}

	@Override
	public String toString() {
		return IBitmap.toString(this);
	}

}
