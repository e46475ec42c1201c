package com.selsaren.bitmap;

import com.syvirel.fwk.IClone;

import java.io.Serializable;
import java.util.PrimitiveIterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

/**
 * Interface implemented by all the Bitmap classes used to represent binary sets in memory. A set is composed of a number of
 * rows (the universe) and a subset of those rows.
 * 
 */
public interface IBitmap extends Serializable, IClone<IBitmap> {

	/**
	 * Adds the given row to the set. If the row is not part of the universe it dynamically expands.
	 * 
	 * @param row to add
	 */
	void set(int row);

	/**
	 * Checks whether a row belongs to the set or not.
	 * 
	 * @param row
	 * @return true if the row is part of the subset
	 */
	boolean get(int row);

	/**
	 * Returns the last row part of this bitmap.
	 * 
	 * @return index of last element in bitmap
	 */
	int getLast();

	/**
	 * Resets the whole set. The new set is empty.
	 */
	void clear();

	/**
	 * Cardinality of the set.
	 * 
	 * @return Number of bits set, i.e. number of rows part of the set
	 */
	int cardinality();

	/**
	 * Modifies this bitmap to contain the result of the operation: this = first AND second
	 * 
	 * @param first
	 * @param second
	 */
	void and(IBitmap first, IBitmap second);

	/**
	 * Modifies this bitmap to contain the result of the operation: this = base AND filter
	 * 
	 * @param filter
	 */
	IBitmap and(IBitmap filter);

	/**
	 * Modifies this bitmap to contain the result of the operation: this = first OR second
	 * 
	 * @param first
	 * @param second
	 */
	void or(IBitmap first, IBitmap second);

	/**
	 * Modifies this bitmap to contain the result of the operation: this = base OR filter
	 * 
	 * @param filter
	 */
	IBitmap or(IBitmap filter);

	/**
	 * Modifies this bitmap to contain the result of the operation: this = first XOR second
	 * 
	 * @param first
	 * @param second
	 */
	void xor(IBitmap first, IBitmap second);

	/**
	 * Modifies this bitmap to contain the result of the operation: this = base XOR filter
	 * 
	 * @param filter
	 */
	IBitmap xor(IBitmap filter);

	/**
	 * Modifies this bitmap to contain the result of the operation: this = first AND NOT second
	 * 
	 * @param first
	 * @param second
	 */
	void andNot(IBitmap first, IBitmap second);

	/**
	 * Modifies this bitmap to contain the result of the operation: this = base AND NOT filter
	 * 
	 * @param filter
	 */
	IBitmap andNot(IBitmap filter);

	/**
	 * Modifies this bitmap to contain the result of the operation: this = NOT this
	 * 
	 * @param from
	 *            Constant corresponding to the first bit of the information set
	 */
	void not(int from);

	/**
	 * Calls the {@link IMatchProcedure#match(int)} for each bit set to true in the bitmap.
	 * 
	 * @param procedure Consuming class callback
	 */
	void forEachBit(IMatchProcedure procedure);

	/**
	 * Returns the capacity of the Bitmap (max number of bits that can be stored) in bytes
	 * 
	 * @return Bitmap capacity
	 */
	long sizeInBytes();

	/**
	 * Returns the size in bytes of the data in the Bitmap
	 * 
	 * @return Size of data in the Bitmap
	 */
	long dataSizeInBytes();

	/**
	 * Utility function to know if the bitmap is empty or not
	 * 
	 * @return true is there is no bit set, otherwise false
	 */
	boolean isEmpty();

	/**
	 * Return an IntIterator over the ids of the bitmap
	 * 
	 * @return IntIterator over the ids of the bitmap
	 */
	IBitmapIterator getIterator();

	/**
	 * toString method that streams through the bitmap to add positions set to true in the string.
	 */
	static String toString(IBitmap bitmap) {
		final StringBuilder sb = new StringBuilder();
		// The flag sits in a one-element array because the anonymous class below can only capture
		// effectively final locals, yet it must change after the first row.
		final boolean[] first = { true };
		sb.append(bitmap.getClass().getSimpleName());
		sb.append(" [");
		bitmap.forEachBit(
				new IMatchProcedure() {
					@Override
					public boolean match(int row) {
						// The comma goes only between rows: rows 2 and 5 give "Name [2,5]", and an
						// empty bitmap gives "Name []".
						if (!first[0]) {
							sb.append(",");
						}
						sb.append(row);
						first[0] = false;
						// Returning true keeps forEachBit going, so every set row is printed.
						return true;
					}
				});
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Creates a IntStream which allows to operate over the bitmap using streams methods independently from the bitmap
	 * implementation
	 */
	default IntStream stream() {
		// The iterator is created when stream() is called, not when the terminal operation runs.
		IBitmapIterator underlying = getIterator();
		PrimitiveIterator.OfInt it = new PrimitiveIterator.OfInt() {
			@Override
			public boolean hasNext() {
				return underlying.hasNext();
			}

			@Override
			public int nextInt() {
				return underlying.next();
			}
		};
		// The stream declares ORDERED, SORTED and DISTINCT, so getIterator must yield strictly
		// increasing row ids. Otherwise sorted() or distinct() on the stream may be skipped and
		// give wrong results. The stream is sequential (false).
		return StreamSupport.intStream(Spliterators.spliteratorUnknownSize(
				it, Spliterator.ORDERED | Spliterator.SORTED |
				Spliterator.DISTINCT),
				false);
	}
}
