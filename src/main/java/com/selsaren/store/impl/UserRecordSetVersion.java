/*
 * Wraps a record set version so that each read, scan, lookup, transfer and statistic call is
 * forwarded unchanged to the delegate held by AVersionDelegate. It adds no filtering or checking
 * of its own, and its only extra state is the schema version passed in at construction.
 * UserStorePartitionVersion.getRecords creates these wrappers, building a new one on each call
 * around the partition's record set.
 */
package com.selsaren.store.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.impl.AVersionDelegate;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IRecordSetBase;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.Set;

/**
 * {@link IRecordSetVersion} that is only accessible to users
 */
public class UserRecordSetVersion extends AVersionDelegate<IRecordSetVersion> implements IRecordSetVersion {
	/**
	 * The schema version that created the delegate
	 */
	protected final IDatastoreSchemaVersion schemaVersion;

	/**
	 * Both arguments must be non-null, but only an assert checks this, so with assertions disabled
	 * a null delegate or schema is stored without complaint.
	 */
	public UserRecordSetVersion(final IRecordSetVersion delegate, final IDatastoreSchemaVersion schemaVersion) {
		super(delegate);
		assert delegate != null && schemaVersion != null;
		this.schemaVersion = schemaVersion;
	}

	@Override
	public IRecordReader read(final int row) {
		// Row numbers pass through as given; their valid range and meaning are whatever the
		// delegate defines.
		return this.delegate.read(row);
	}

	@Override
	public int size() {
		return this.delegate.size();
	}

	@Override
	public int[] readDictionarizedFields(final int row, final int[] selectedFields) {
		return this.delegate.readDictionarizedFields(row, selectedFields);
	}

	@Override
	public boolean exists(final int row) {
		return this.delegate.exists(row);
	}

	/**
	 * Forwarded without adjustment, so whatever value the delegate returns when no further valid
	 * row exists reaches the caller unchanged, and the same holds for getPreviousValidRow.
	 */
	@Override
	public int getNextValidRow(final int row) {
		return this.delegate.getNextValidRow(row);
	}

	@Override
	public int getPreviousValidRow(final int row) {
		return this.delegate.getPreviousValidRow(row);
	}

	@Override
	public void scan(final IRecordProcedure procedure) {
		this.delegate.scan(procedure);
	}

	@Override
	public void scan(final IRecordProcedure procedure, final IBitmap filter) {
		this.delegate.scan(procedure, filter);
	}

	@Override
	public void transfer(final int[] fromRows,
			final int[] fromFields,
			final IWritableRecordBlock<?> toRecords,
			final int[] toFields,
			final int numRows) {
		// The four arrays and numRows reach the delegate untouched; any check that their lengths
		// agree with numRows is left to the delegate.
		this.delegate.transfer(fromRows, fromFields, toRecords, toFields, numRows);
	}

	@Override
	public void scanNonNull(final IRecordProcedure procedure, final int selectedField, final IBitmap filter) {
		this.delegate.scanNonNull(procedure, selectedField, filter);
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.delegate.getRecordFormat();
	}

	@Override
	public IRecordSetBase getBase() {
		return this.delegate.getBase();
	}

	@Override
	public void findRowsFromVersion(final long previousEpoch,
			final IStorePartitionVersion previousVersion,
			final IStorePartitionUpdate storePartitionUpdate) {
		this.delegate.findRowsFromVersion(previousEpoch, previousVersion, storePartitionUpdate);
	}

	@Override
	public IBitmap findRowsEqualTo(final int fieldIndex, final Object value, final IBitmap result, final int limit) {
		// This overload returns a bitmap from the delegate, while the four-argument overload
		// taking a filter returns nothing and leaves its answer in the result bitmap passed in.
		return this.delegate.findRowsEqualTo(fieldIndex, value, result, limit);
	}

	@Override
	public void findRowsEqualTo(int fieldIndex,
			Object value,
			IBitmap filter,
			IBitmap result) {
		this.delegate.findRowsEqualTo(fieldIndex, value, filter, result);
	}

	@Override
	public IBitmap findRowsInSet(int fieldIndex, Set<Object> values, IBitmap result, int limit) {
		return this.delegate.findRowsInSet(fieldIndex, values, result, limit);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return this.delegate.getMemoryStatistic();
	}
}
