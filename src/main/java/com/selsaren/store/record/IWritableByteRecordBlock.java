package com.selsaren.store.record;

/**
 * Adds byte-specific writes: copying a whole byte record into a row, and writing one field's
 * default.
 */
public interface IWritableByteRecordBlock extends IByteRecordBlock, IWritableRecordBlock<IByteRecord> {

	/**
	 * Writes default value to record at given row/field.
	 *
	 * @param row row index
	 * @param fieldIndex field index
	 */
	public void writeDefault(int row, int fieldIndex);

	/**
	 * Add new record at given row.
	 *
	 * @param src record to add
	 * @param row row index
	 */
	public void copy(IByteRecord src, int row);
}
