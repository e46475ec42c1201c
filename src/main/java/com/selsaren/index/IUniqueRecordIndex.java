package com.selsaren.index;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.store.record.IRecordReader;

import java.util.function.Supplier;

/**
 * A uniqueRecordIndex helps to find rows that correspond to vectors from a table.
 *
 */
public interface IUniqueRecordIndex {
	
	/** The value returned by {@link #getRow(int key)} when the row is not found */
	int NO_ROW = Integer.MAX_VALUE;

	/** The value returned by {@link #getRow(int[] point)} when the point is not found */
	int NO_KEY = -1;

	/**
	 * Field positions of this index in the store it's listening to
	 *
	 * @return the field positions of this index, which are in the same order as the keys used in this index
	 */
	int[] getFieldPositions();

	/**
	 * Returns the row mapped to the given store record.
	 *
	 * @param store the store from which the key has to be read
	 * @return the row if any, NO_ROW else
	 */
	int getRow(final IRecordReader store);

	/**
	 * Returns the row mapped to the given point.
	 *
	 * @param point point in our statically typed array representation
	 * @return the row if any, NO_ROW else
	 */
	int getRow(final int[] point);
	
	/**
	 * Returns the row mapped to the given key
	 *
	 *@param key represents the id of the point pointing to the row
	 *@return the row if any, NO_ROW else
	 */
	int getRow(final int key);

	/**
	 * Adds the row (singleton) mapped to the given store.
	 *
	 * @param point the key from which the point has to be read
	 * @param rows result bitmap
	 */
	void fetchRow(final int[] point, final Supplier<IBitmap> rows);

}
