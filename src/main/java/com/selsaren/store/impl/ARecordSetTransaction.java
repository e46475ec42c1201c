package com.selsaren.store.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IRecordSetTransaction;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 * Base class for transactions on {@link ColumnarRecordSet}.
 *
 *
 * @param <B> Type of the underlying base store.
 */
public abstract class ARecordSetTransaction<B extends ColumnarRecordSet> implements IRecordSetTransaction {

	/** Store wrapped by this transaction */
	protected B base;
	/** Base store at the opening of this transaction, used to roll it back */
	protected final B previousBase;
	/** Size of the underlying base store  before opening this transaction*/
	protected final int previousBaseInitialSize;
	/** Size of the underlying base store  before opening this transaction*/
	protected int baseInitialSize;
	/** Epoch ID used for this transaction */
	protected final long currentEpochId;
	/** Rows deleted by this transaction */
	protected ChunkedBitmap deletions;
	/**
	 * Array containing all the fields of this record format in increasing order
	 */
	protected final int[] allFields;

	/**
	 * Rows below baseInitialSize existed before this transaction and are checked against the
	 * epoch. Rows at or above it were appended by this transaction.
	 */
	protected ARecordSetTransaction(final B base, final IEpoch epoch) {
		this.base = base;
		this.previousBase = base;
		this.baseInitialSize = base.size();
		previousBaseInitialSize = baseInitialSize;
		this.currentEpochId = epoch.getId();

		final IRecordFormat recordFormat = base.getRecordFormat();
		this.allFields = new int[recordFormat.getFieldCount()];
		for (int i = 0; i < this.allFields.length; i++) {
			this.allFields[i] = i;
		}
	}

	@Override
	public ChunkedBitmap getDeletedRows() {
		return deletions;
	}

	@Override
	public int add(IRecordReader record) {
		return base.append(record);
	}

	@Override
	public void delete(int row) {
		if (deletions == null) {
			// Allocated at the first deletion. Null means nothing was deleted, which isEmpty and
			// exists rely on.
			deletions = new ChunkedBitmap(row + 1);
		}
		deletions.set(row);
	}

	@Override
	public boolean isEmpty() {
		// Empty only when nothing was deleted and no row was appended.
		return deletions == null && baseInitialSize == base.size();
	}

	@Override
	public boolean exists(int row) {
		// Checks run in order: past the end, deleted here, appended here, then epoch visibility in
		// the base.
		if (row >= this.base.size()) {
			return false;
		}

		final ChunkedBitmap deletions = this.deletions;
		if (deletions != null && deletions.get(row)) {
			return false;
		}

		if (row >= this.baseInitialSize) {
			return true;
		}

		return base.exists(row, currentEpochId, this.baseInitialSize);
	}

	@Override
	public int getNextValidRow(int row) {
		final int recordSize = this.base.size();
		// duplicate accessors to enable inlining
		final ChunkedBitmap deletions = this.deletions;
		int nextRow = row;

		while (nextRow < recordSize) {
			if (nextRow < this.baseInitialSize) {
				final int currentVRow = this.base.getNextValidRow(nextRow, this.currentEpochId, this.baseInitialSize);
				// Once the pre-existing rows are exhausted, the scan jumps to the first appended
				// row, if there is one.
				if (currentVRow == -1 && this.baseInitialSize != recordSize) {
					// May still have new entries after baseInitialSize
					// Set nextRow to baseInitialSize to trigger the next branch of the if-else
					nextRow = this.baseInitialSize;
				} else if (currentVRow == -1) {
					// Current row is not set, and baseInitialSize already is = to recordSize.
					// No more rows to iterate on.
					return -1;
				} else {
					// Next row is currentVRow (which is less than baseInitialSize).
					nextRow = currentVRow;
				}
			}

			// "else" is to be understood as nextRow >= baseInitialSize.
			if (deletions == null || !deletions.get(nextRow)) {
				return nextRow;
			}

			nextRow += 1;
		}
		return -1;
	}

	/**
	 * Scan the valid row by iterating on rows
	 *
	 * @param row
	 * @return
	 */
	protected int slowNextValidRow(int row) {
		// A linear scan calling exists on each row. It should agree with getNextValidRow.
		final int size = this.base.size();
		for (int r = row; r < size; r++) {
			if (exists(r)) {
				return r;
			}
		}
		return -1;
	}

	@Override
	public int getPreviousValidRow(int row) {
		throw new UnsupportedOperationException("This is not supported on transactions yet.");
	}

	public void checkExist(int[] rows, int numRows) {
		int size = size();
		for (int i = 0; i < numRows; i++) {
			// Integer.MAX_VALUE entries are skipped. Only the upper bound is checked, so negative
			// rows pass.
			if (rows[i] != Integer.MAX_VALUE && rows[i] >= size) {
				throw new IllegalArgumentException("Row " + rows[i] + " (at index " + i + ") does not exist in this transaction " + this);
			}
		}
	}

	@Override
	public IRecordReader read(int row) {
		return (exists(row)) ? base.read(row) : null;
	}

	@Override
	public IRecordReader readDeleted(int row) {
		return base.read(row);
	}

	@Override
	public int[] readDictionarizedFields(int row, int[] selectedFields) {
		return exists(row) ? base.readDictionarizedFields(row, selectedFields) : null;
	}

	@Override
	public int[] readDictionarizedFieldsDeleted(int row, int[] selectedFields) {
		return base.readDictionarizedFields(row, selectedFields);
	}

	@Override
	public void transfer(int[] fromRows, int[] fromFields, IWritableRecordBlock<?> toRecords, int[] toFields, int numRows) {
		// Rows are only checked when assertions are enabled
		boolean assertEnabled = false;
		// The assignment runs only when assertions are enabled, which turns the row check on.
		assert assertEnabled = true;
		if (assertEnabled) {
			checkExist(fromRows, numRows);
		}
		this.base.transfer(fromRows, fromFields, toRecords, toFields, numRows);
	}

	@Override
	public int size() {
		return base.size();
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		// Nothing to prepare
	}

	@Override
	public void commit(IEpoch epoch) {
		// baseInitialSize lets the base tell the rows appended here from older ones.
		this.base.commit(baseInitialSize, epoch, deletions);
	}

	@Override
	public void rollback() {
		this.deletions = null;
		// Truncates the base as it was at opening back to its initial size, which drops every
		// appended row.
		previousBase.truncate(previousBaseInitialSize);
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return base.getRecordFormat();
	}

	/**
	 * Remove all the data from the given table
	 *
	 * @param records
	 * @param transaction
	 */
	protected void removeAll(final IRecordSetVersion records, final IStorePartitionTransaction transaction) {
		// Scan the table and just delete all the entries which are read
		records.scan(new IRecordProcedure() {
			@Override
			public boolean process(final int row, final IRecordReader r) {
				transaction.deleteRecord(row, r, transaction.getImpact());
				return true;
			}
		});
	}

	/**
	 * @param records
	 * @param transaction
	 */
	protected void addAll(final IRecordSetVersion records, final IStorePartitionTransaction transaction) {
		// Scan each entry of the given records, and add all of them to the transaction
		records.scan(new IRecordProcedure() {
			@Override
			public boolean process(final int row, final IRecordReader r) {
				transaction.addRecord(r, transaction.getImpact());
				return true;
			}
		});
	}

	@Override
	public boolean createdInCurrentTransaction(int row) {
		// True exactly for rows appended since the transaction opened, because their index is at
		// or above the initial size.
		return row >= baseInitialSize;
	}
}
