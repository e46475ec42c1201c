/*
 * Tracks one transaction on a columnar record set. Scans and row lookups are answered by the base,
 * given this transaction's deletions, and drop swaps the base for an empty one. revertToVersion
 * undoes changes by issuing add and delete calls on a store partition transaction. In-place
 * updates are handed out through a wrapper that reports, per row, whether that row was created in
 * this transaction.
 */
package com.selsaren.store.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.record.IInPlaceWritableRecordSet;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordSet;

import java.util.Set;
import java.util.logging.Logger;

/**
 * Transaction on a {@link ColumnarRecordSet}.
 */
public class ColumnarRecordSetTransaction extends ARecordSetTransaction<ColumnarRecordSet> {

	protected static final Logger logger = MessagesDatastore.getLogger(ColumnarRecordSetTransaction.class);

	/** Flag indicating that the underlying record set was dropped */
	protected boolean baseDropped = false;

	/**
	 * Constructor
	 */
	public ColumnarRecordSetTransaction(
			final ColumnarRecordSet targetVersionOrNull,
			final IEpoch epoch) {
		super(targetVersionOrNull, epoch);
	}

	@Override
	public void drop() {
		// Resetting baseInitialSize and deletions together with the base keeps them consistent
		// with the new empty set; nothing here clears baseDropped afterwards.
		this.base = this.base.spawnEmpty();
		this.baseInitialSize = 0;
		this.deletions = null;
		this.baseDropped = true;
	}
	
	@Override
	public boolean isRecordSetStillEmptyAfterDrop() {
		// True only when a drop happened and no record has been added to the new base since.
		return this.baseDropped && this.base.size() == 0;
	}

	@Override
	public boolean isEmpty() {
		// Once dropped, the transaction never reports empty, whatever the parent's check says.
		return !this.baseDropped && super.isEmpty();
	}

	@Override
	public void scan(final IRecordProcedure procedure) {
		scan(procedure, null);
	}

	@Override
	public void scan(final IRecordProcedure procedure, final IBitmap selection) {
		// Passes -1 as the field index where scanNonNull passes fieldNotNull, and receives a null
		// selection from the one-argument scan.
		this.base.scanInTransaction(procedure, selection, -1, deletions);
	}

	@Override
	public void scanNonNull(final IRecordProcedure procedure, final int fieldNotNull, final IBitmap selection) {
		this.base.scanInTransaction(procedure, selection, fieldNotNull, deletions);
	}

	@Override
	public void findRowsFromVersion(
			final long epochId,
			final IStorePartitionVersion previousVersion,
			final IStorePartitionUpdate storePartitionUpdate) {
		throw new UnsupportedOperationException(
				getClass().getSimpleName()
						+ " cannot find the rows from a previous version until the current transaction. "
						+ "To find the rows until the current version, use a "
						+ ColumnarRecordSetVersion.class.getSimpleName() + " instead.");
	}


	@Override
	public IBitmap findRowsEqualTo(
		final int fieldIndex,
		final Object value,
		final IBitmap predicate,
		final int max) {
		return this.base.findRowsInTransactionEqualTo(fieldIndex, value, max, predicate, this.deletions);
	}

	@Override
	public void findRowsEqualTo(
		final int fieldIndex,
		final Object value,
		final IBitmap predicate,
		final IBitmap output) {
		this.base.findRowsEqualTo(fieldIndex, value, predicate, output);
	}

	@Override
	public IBitmap findRowsInSet(
		final int fieldIndex,
		final Set<Object> set,
		final IBitmap predicate,
		final int max) {
		return this.base.findRowsInTransactionInSet(fieldIndex, set, max, predicate, this.deletions);
	}

	@Override
	public void revertToVersion(final IRecordSetVersion targetVersion, final IStorePartitionTransaction currentStorePartitionTransaction) {
		// This is a reference comparison. A version built on another base object, for instance one
		// taken before drop swapped this.base, cannot be diffed, so every current record is
		// deleted and the target's records are added back in full.
		if ((targetVersion != null) && (targetVersion.getBase() != this.base)){
			// A version from another base: empty the transaction, then add all the records of that version.
			currentStorePartitionTransaction.getRecords().scan((row, record) -> {
				currentStorePartitionTransaction.deleteRecord(row, record, currentStorePartitionTransaction.getImpact());
				return true;
			});

			addAll(targetVersion, currentStorePartitionTransaction);
			return;
		}

		// A null target gives size 0 and epoch 0, so every deleted row passes the assertion below.
		final int targetEpochSize = targetVersion != null ? targetVersion.size() : 0;
		final long targetEpochId = targetVersion != null ? targetVersion.getEpochId() : 0;
		this.base.scanDiffReverseOrder(targetEpochId, targetEpochSize,
				(final IRecordReader record,
						final int row,
						final boolean withinCurrentRecord,
						final boolean withinPreviousVersion
						) -> {
					// Undo the changes made since the target version: restore deleted records, delete added ones.
					if (withinPreviousVersion)  {
						assert !withinCurrentRecord;
						currentStorePartitionTransaction.addRecord(record, currentStorePartitionTransaction.getImpact());
					} else if (withinCurrentRecord) {
						// With a target of size 5, deleting row 7 passes, while row 3 would trip
						// the assertion. A row flagged neither way ends the revert with
						// IllegalStateException.
						assert (row >= targetEpochSize) : "We should never delete a record that has been added before our version! (" + row+ ", " + targetEpochSize +")";
						currentStorePartitionTransaction.deleteRecord(row, record, currentStorePartitionTransaction.getImpact());
					} else {
						throw new IllegalStateException("At row " + row + " record " + record);
					}
				});
	}
	
	@Override
	public IInPlaceWritableRecordSet getInPlaceUpdatableRecordSet() {
		// The wrapper lets callers ask, per row, whether in-place writes apply, which holds only
		// for rows created in this transaction.
		final IWritableRecordSet writableSet = this.base.getInPlaceUpdatableRecordSet();
		return new ColumnarRecordRowWriter(this, writableSet);
	}
}
