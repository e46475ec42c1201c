package com.selsaren.bitmap;

/**
 * Iterator over the int values stored in the Bitmap.
 * 
 */
public interface IBitmapIterator extends IIntIterator {

	/**
	 * Moves where the iterator is at a new position, if the new index is bigger than the current index. If the index is
	 * smaller nothing is done, the iterating position (next element of the iterator) will be the same as before.
	 * 
	 * @param i
	 *            where to jump to
	 */
	void jumpTo(int i);

}
