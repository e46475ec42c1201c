package com.selsaren.store;

import com.selsaren.store.record.IRecordReader;

/**
 * A reader of the records of a record set, positioned on one row at a time.
 */
public interface IRecordSetReader extends IRecordReader {

	/**
	 * Positions this reader on the given row of the record set.
	 *
	 * @param row the row to read
	 */
	void setRow(int row);

}
