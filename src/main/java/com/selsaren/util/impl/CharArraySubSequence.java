package com.selsaren.util.impl;

/**
 * A view of a part of a char array as a {@link CharSequence}, with no copy.
 */
public class CharArraySubSequence implements CharSequence {

	/** The index of the first char in the array. */
	protected final int offset;

	/** The number of chars. */
	protected final int length;

	/** The array. */
	protected final char[] chars;

	/**
	 * Constructor.
	 *
	 * @param offset the index of the first char in the array
	 * @param length the number of chars
	 * @param chars the array
	 */
	public CharArraySubSequence(final int offset, final int length, final char[] chars) {
		if (offset < 0 || length < 0 || offset + length > chars.length) {
			throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + ", array of " + chars.length);
		}
		this.offset = offset;
		this.length = length;
		this.chars = chars;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public char charAt(final int index) {
		if (index < 0 || index >= length) {
			throw new IndexOutOfBoundsException(index);
		}
		return chars[offset + index];
	}

	@Override
	public CharSequence subSequence(final int start, final int end) {
		if (start < 0 || end > length || start > end) {
			throw new IndexOutOfBoundsException("start " + start + ", end " + end + ", length " + length);
		}
		return new CharArraySubSequence(offset + start, end - start, chars);
	}

	@Override
	public String toString() {
		return new String(chars, offset, length);
	}

}
