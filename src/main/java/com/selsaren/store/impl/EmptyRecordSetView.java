/*
 * Represents a record set with no rows, keeping only its record format. size is zero and exists is
 * false for any row. Methods that address a specific row (read, next or previous valid row,
 * dictionarized read, transfer) throw IndexOutOfBoundsException, with the requested row in the
 * message. Scans only call complete on the procedure. Lookups return an empty bitmap or leave the
 * result bitmap untouched. When compared with a previous version, the empty set reports all of
 * that version's rows as deleted.
 */
package com.selsaren.store.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.query.plan.impl.ResultMerger;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.Arrays;
import java.util.Set;

/**
 * A view on an empty column-oriented recordset
 * !!! Any row-based read method throws an {@link IndexOutOfBoundsException}.
 *
 */
public class EmptyRecordSetView implements IRecordSetView {

	/** Record format */
	protected final IRecordFormat format;

	/**
	 * Constructor
	 * @param recordFormat the format
	 */
	public EmptyRecordSetView(final IRecordFormat recordFormat) {
		super();
		this.format = recordFormat;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.format;
	}

	@Override
	public IRecordReader read(final int row) { // NOSONAR // Intentionally throw exception
		// The exception is thrown for any row, including 0, since no row is valid in an empty set.
		throw new IndexOutOfBoundsException("Empty set. Got: " + row);
	}

	@Override
	public boolean exists(final int row) {
		// Lets callers test a row, for example exists(0) returns false, without triggering the
		// exceptions the read methods throw.
		return false;
	}

	@Override
	public int getNextValidRow(final int row) { // NOSONAR
		throw new IndexOutOfBoundsException("Empty set. Got: " + row);
	}

	@Override
	public int getPreviousValidRow(final int row) { // NOSONAR
		throw new IndexOutOfBoundsException("Empty set. Got: " + row);
	}

	@Override
	public void scan(final IRecordProcedure procedure) {
		// complete is still invoked, so the procedure gets its end-of-scan call even though no
		// record is visited. The filtered and non-null scans below do the same.
		procedure.complete();
	}

	@Override
	public void scan(final IRecordProcedure procedure, final IBitmap filteredRows) {
		procedure.complete();
	}

	@Override
	public void scanNonNull(final IRecordProcedure procedure, final int selectedField, final IBitmap filteredRows) {
		procedure.complete();
	}

	@Override
	public void findRowsFromVersion(final long previousEpoch, final IStorePartitionVersion previousVersion, final IStorePartitionUpdate storePartitionUpdate) {
		// Every record of the previous version is reported as deleted
		previousVersion.getRecords().scan((row, record) -> {
			// The row index of the previous version is passed as is, and the callback returns true
			// for every record.
			storePartitionUpdate.recordDeleted(row);
			return true;
		});
	}

	@Override
	public IBitmap findRowsEqualTo(int fieldIndex, Object value, IBitmap filter, final int limit) {
		// A new empty bitmap is returned whatever the field, value, filter or limit.
		return ResultMerger.createEmptyBitmap();
	}

	/**
	 * Leaves result unchanged, so it keeps whatever bits the caller already put in it.
	 */
	@Override
	public void findRowsEqualTo(final int fieldIndex, final Object value, final IBitmap filter, final IBitmap result) {
		// nothing to do
	}

	@Override
	public IBitmap findRowsInSet(int fieldIndex, Set<Object> values, IBitmap filter, final int limit) {
		return ResultMerger.createEmptyBitmap();
	}

	@Override
	public int[] readDictionarizedFields(int row, int[] selectedFields) {
		throw new IndexOutOfBoundsException("Empty set. Got: " + row);
	}

	@Override
	public void transfer(final int[] fromRows, final int[] fromFields, final IWritableRecordBlock<?> toRecords, final int[] toFields, final int numRows) {
		// The message shows the whole row array, for example "Empty set. Got: [3, 7]".
		throw new IndexOutOfBoundsException("Empty set. Got: " + Arrays.toString(fromRows));
	}
}
