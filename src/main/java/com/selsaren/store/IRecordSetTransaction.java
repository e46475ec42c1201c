package com.selsaren.store;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.multiversion.ITransaction;
import com.selsaren.store.record.IInPlaceWritableRecordSet;
import com.selsaren.store.record.IRecordReader;

/**
 * A transaction can perform several changes on a record set before trying to build a version out of them.
 */
public interface IRecordSetTransaction extends ITransaction, IRecordSetView {

	/**
	 * Adds a new row to the record set.
	 *
	 * @param record The record to add.
	 * @return The id of the added {@link IRecordReader record}.
	 */
	public int add(IRecordReader record);

	/**
	 * Marks the given row for deletion in the current transaction.
	 *
	 * @param row The row to be deleted in the current transaction.
	 */
	public void delete(int row);

	/**
	 * Returns a view over the deleted rows bitmap.
	 *
	 * @return The deleted rows as a bitmap.
	 */
	public ChunkedBitmap getDeletedRows();

	/**
	 * Reads a row that this transaction marked as deleted. Such rows appear in getDeletedRows.
	 */
	public IRecordReader readDeleted(int row);

	/**
	 * Dictionarized counterpart of readDeleted. Fields come back in the order of
	 * selectedFieldIndexes.
	 */
	public int[] readDictionarizedFieldsDeleted(int row, int[] selectedFieldIndexes);

	/**
	 * Reverts the changes of this transaction so that the record set is up to the given version.
	 *
	 * @param version The version to put the record set back to.
	 * @param transaction The transaction of the current commit to interact with other transactions and versions.
	 */
	void revertToVersion(IRecordSetVersion version, IStorePartitionTransaction transaction);

	/**
	 * Record set that can be written in place within this transaction.
	 */
	IInPlaceWritableRecordSet getInPlaceUpdatableRecordSet();

	/**
	 * Returns <code>true</code> if the <code>recordId</code> refers to an ADDED row.
	 *
	 * @param recordId row to check
	 * @return <code>true</code> if the <code>recordId</code> refers to an ADDED row, <code>false</code> otherwise
	 */
	boolean createdInCurrentTransaction(int recordId);

	/**
	 * Drops the content within the transaction. isRecordSetStillEmptyAfterDrop reports the state
	 * afterwards.
	 */
	void drop();

	/**
	 * Result relates to the last call to drop.
	 */
	boolean isRecordSetStillEmptyAfterDrop();
}
