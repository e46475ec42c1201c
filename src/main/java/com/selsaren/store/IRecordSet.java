package com.selsaren.store;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IVersionedRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 * A record set.
 */
public interface IRecordSet {

	/** The number of rows in this record set. */
	int size();

	/**
	 * Reads the given row.
	 *
	 * @param row The row to get.
	 * @return a reader over the row
	 */
	IRecordReader read(int row);

	/**
	 * Reads the given fields, and returns them in the same order, as dictionarized ints.
	 *
	 * @param row the row to read
	 * @param fields the fields to read
	 * @return the dictionarized values of the fields
	 */
	int[] readDictionarizedFields(int row, int[] fields);

	/**
	 * Transfers the given fields from the given rows to the destination.
	 *
	 * @param rows The rows to transfer.
	 * @param fields The fields to transfer
	 * @param destination The destination for the transfer
	 * @param destinationFields The destination fields
	 * @param destinationIndex The row index in the destination for the first transferred row
	 */
	void transfer(int[] rows, int[] fields, IWritableRecordBlock<?> destination, int[] destinationFields, int destinationIndex);

	/**
	 * Format describing the fields of the records, used to interpret the field positions passed to
	 * read and transfer.
	 */
	public IRecordFormat getRecordFormat();

	/**
	 * Declares no members of its own. It only lets one object be passed wherever either reader
	 * type is expected.
	 */
	public static interface IVersionedRecordSetReader extends IVersionedRecordReader, IRecordSetReader {
		// Nothing to add
	}

}
