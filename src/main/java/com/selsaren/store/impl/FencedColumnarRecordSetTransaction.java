/*
 * Extends the columnar record-set transaction so that each read, scan, lookup, transfer and revert
 * method overridden here runs while holding a fence. Each override takes a fence from
 * acquireFence, calls the superclass, and passes that same fence to releaseFence in a finally
 * block. The fence is therefore released whether the call returns or throws, and superclass
 * exceptions propagate unchanged. The two fence methods are the single place where the mechanism
 * is chosen. By default they use ActiveCollector's fast fence, and subclasses replacing one must
 * replace the other, since releaseFence receives whatever acquireFence returned.
 */
package com.selsaren.store.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.Set;

/**
 * A transaction on a {@link ColumnarRecordSet}. It acquires a fence
 * while doing any operation.
 *
 */
public class FencedColumnarRecordSetTransaction extends ColumnarRecordSetTransaction {

	/**
	 * Constructor
	 *
	 * @param base set to which this will serve as a tx for
	 * @param epoch the epoch of this target set
	 */
	public FencedColumnarRecordSetTransaction(ColumnarRecordSet base, IEpoch epoch) {
		super(base, epoch);
	}

	/**
	 * Override point for subclasses to use another fence mechanism
	 * @return a fence
	 */
	protected Object acquireFence() {
		// The returned object is the token that must be handed back to releaseFence. It is kept in
		// a local variable per call, so concurrent calls each release their own fence.
		return ActiveCollector.acquireFastFence();
	}

	/**
	 * Override point for subclasses to use another fence mechanism
	 * @param fence the fence to release
	 */
	protected void releaseFence(Object fence) {
		ActiveCollector.releaseFastFence(fence);
	}

	@Override
	public boolean exists(final int row) {
		// The fence is acquired before the try, so if acquiring fails the finally block never runs
		// and no fence that was never obtained gets released.
		final Object f = acquireFence();
		try {
			return super.exists(row);
		} finally {
			// Runs on both a normal return and an exception, so a failing super.exists still frees
			// the fence.
			releaseFence(f);
		}
	}

	@Override
	public int getNextValidRow(final int row) {
		final Object f = acquireFence();
		try {
			return super.getNextValidRow(row);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public int getPreviousValidRow(final int row) {
		final Object f = acquireFence();
		try {
			return super.getPreviousValidRow(row);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public IRecordReader read(final int row) {
		final Object f = acquireFence();
		try {
			return super.read(row);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public IRecordReader readDeleted(final int row) {
		final Object f = acquireFence();
		try {
			// Reads of deleted rows are fenced the same way as ordinary reads.
			return super.readDeleted(row);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public void scan(final IRecordProcedure procedure) {
		final Object f = acquireFence();
		try {
			super.scan(procedure);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public void scan(final IRecordProcedure procedure, final IBitmap filteredRows) {
		final Object f = acquireFence();
		try {
			super.scan(procedure, filteredRows);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public int[] readDictionarizedFields(int row, int[] selectedFields) {
		final Object f = acquireFence();
		try {
			// The array returned by the superclass is passed back as is; only the call itself is
			// covered by the fence.
			return super.readDictionarizedFields(row, selectedFields);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public int[] readDictionarizedFieldsDeleted(int row, int[] selectedFields) {
		final Object f = acquireFence();
		try {
			return super.readDictionarizedFieldsDeleted(row, selectedFields);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public void scanNonNull(
			IRecordProcedure procedure,
			int selectedField,
			IBitmap filteredRows) {
		final Object f = acquireFence();
		try {
			super.scanNonNull(procedure, selectedField, filteredRows);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public IBitmap findRowsEqualTo(int fieldIndex,
			Object value,
			IBitmap filter,
			int limit) {
		final Object f = acquireFence();
		try {
			return super.findRowsEqualTo(fieldIndex, value, filter, limit);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public IBitmap findRowsInSet(
			int fieldIndex,
			Set<Object> values,
			IBitmap filter,
			final int limit) {
		final Object f = acquireFence();
		try {
			return super.findRowsInSet(fieldIndex, values, filter, limit);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public void transfer(
			int[] fromRows,
			int[] fromFields,
			IWritableRecordBlock<?> toRecords,
			int[] toFields,
			int numRows) {
		final Object f = acquireFence();
		try {
			// The fence stays held for the whole copy of numRows rows into toRecords.
			super.transfer(fromRows, fromFields, toRecords, toFields, numRows);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public void revertToVersion(IRecordSetVersion targetVersion, IStorePartitionTransaction t) {
		final Object f = acquireFence();
		try {
			// The fence covers the entire revert, including whatever the superclass does with the
			// partition transaction t.
			super.revertToVersion(targetVersion, t);
		} finally {
			releaseFence(f);
		}
	}
}
