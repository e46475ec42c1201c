package com.selsaren.index;

import com.selsaren.store.record.IRecordReader;

/**
 * @see IUniqueRecordIndex
 */
public interface IUniqueRecordIndexTransaction extends IRecordIndexTransaction, IUniqueRecordIndex {

	/**
	 * Indexes the row location of a given store.
	 *
	 * @param store the store whose row location will be indexed.
	 * @param row the row location to index to the given store index.
	 *
	 * @return the row previously associated, or {@link #NO_ROW} if there wasn't any
	 */
	int index(final IRecordReader store, final int row);

	/**
	 * Indexes the row location to the corresponding point.
	 *
	 * @param point point in our statically typed array representation
	 * @param row the row to index.
	 *
	 * @return the row previously indexed with the same keys, or {@link #NO_ROW} if there wasn't any
	 */
	int index(final int[] point, final int row);

	/**
	 * Removes the index of a given store.
	 *
	 * @param store store for which row location will be removed from the index.
	 *
	 */
	void remove(final IRecordReader store);

	/**
	 * Removes the index of a remapped point.
	 *
	 * @param point point in our statically typed array representation
	 */
	void remove(final int[] point);

}
