package com.selsaren.store.record;

/**
 * A writable record to handle sets of records.
 *
 *
 */
public interface IWritableRecordSet extends IWritableRecord {

	/**
	 * Sets the absolute row of the cloned record.
	 *
	 * @param row target row
	 */
	public void setRow(int row);

	/**
	 * Put the underlying ... into record mode and return it. There is no copy.
	 * The record becomes unusable via this object afterwards!
	 *
	 * @return cloned record
	 */
	public IRecordReader cloneInPlace();

}
