package com.selsaren.bitmap;

/**
 * Interface describing a bitmap with functions to be able to clear bits
 */
public interface IClearableBitmap extends IBitmap {

	/**
	 * Adds the given row to the set. If the row is not part of the universe it dynamically expands.
	 * 
	 * @param row to add
	 */
	void set(int row);

	/**
	 * Adds all the rows contained in the range [from to] to the set
	 * 
	 * @param from first row of the range to add
	 * @param to last row of the range to add
	 */
	void setRange(int from, int to);

	/**
	 * Set the bit at index to 0
	 *
	 * @param index position in the bitmap to set at 0
	 */
	void clear(final int index);

	/**
	 * Performs a 'or' between 'this' and the given bitmap. Both bitmaps are supposed to have the same capacity.
	 * 
	 * The given words from the given bitmap are copied into the destination bitmap.
	 */
	void bulkSet(IClearableBitmap bitmap);

	/**
	 * @inheritDoc
	 */
	IClearableBitmap clone();

	/**
	 * @inheritDoc
	 */
	IClearableBitmap and(IBitmap filter);

	/**
	 * @inheritDoc
	 */
	IClearableBitmap or(IBitmap filter);

	/**
	 * @inheritDoc
	 */
	IClearableBitmap xor(IBitmap filter);

	/**
	 * @inheritDoc
	 */
	IClearableBitmap andNot(IBitmap filter);

}
