package com.selsaren.store.record;

import com.selsaren.chunk.IWritableTable;

/**
 * getCapacity is the row storage available; ensureCapacity grows it to at least the requested
 * number of rows. writeStarted and writeComplete bracket a record write at a row.
 */
public interface IWritableRecordBlock<RecordT extends IRecordReader> extends IRecordBlock<RecordT>, IWritableTable {

	/**
	 * Ensures writable block has enough storage for a given number of records.
	 *
	 * @param capacity minimum capacity
	 */
	public void ensureCapacity(int capacity);

	/**
	 * Return writable block storage.
	 *
	 * @return writable block storage.
	 */
	public int getCapacity();

	/**
	 * Clear (and sets the size of) this block.
	 */
	public void clear();

	/**
	 * Copy a record block content
	 *
	 * @param srcRecord source record
	 * @param srcFields source fields
	 * @param row row
	 * @param fields target fields
	 */
	public void copy(IRecordReader srcRecord, int[] srcFields, int row, int[] fields);

	/**
	 * Called at the beginning of a record set write.
	 *
	 * @param row row index
	 */
	void writeStarted(int row);

	/**
	 * Called at the end of a record set write.
	 *
	 * @param row row index
	 */
	void writeComplete(int row);

	/**
	 * Redeclared from IWritableTable with row, field and value arguments.
	 */
	@Override
	public void write(int row, int field, Object value);
}
