package com.selsaren.index;

import com.selsaren.store.record.IRecordReader;

/**
 * @see ISecondaryRecordIndex
 */
public interface ISecondaryRecordIndexTransaction extends IRecordIndexTransaction, ISecondaryRecordIndex {

	/**
	 * Indexes the given store record.
	 *
	 * @param record the record
	 * @param row the corresponding row location
	 */
	void index(IRecordReader record, int row);

	/**
	 * Removes the index from the given location.
	 *
	 * @param record the record
	 * @param row the corresponding row location
	 */
	void remove(IRecordReader record, int row);

}
