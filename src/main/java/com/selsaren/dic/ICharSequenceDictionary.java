package com.selsaren.dic;

import com.ixdaro.util.cells.IWritableCell;

/**
 * Read a dictionary whose keys are {@link CharSequence}.
 *
 * @param <C> The char sequence type
 */
public interface ICharSequenceDictionary<C extends CharSequence> extends IDictionary<C> {

	/** Directly read the dictionary values as Strings. */
	String readString(int position);

	/**
	 * Transfers the values of the key in the dictionary at the given position to the given buffer.
	 *
	 * @param position position of the key in the dictionary
	 * @param buffer   an array that will be completed with the content of the key.
	 */
	int transfer(final int position, final char[] buffer);

	/**
	 * The key is written as a whole object through the untyped write, since character sequences
	 * have no primitive cell accessor.
	 */
	@Override
	default void copyInto(final int position, final IWritableCell cell) {
		cell.write(this.read(position));
	}

}
