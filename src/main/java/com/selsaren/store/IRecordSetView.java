package com.selsaren.store;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.record.IRecordProcedure;

import java.util.Set;

/**
 * Read-only view of a record set.
 */
public interface IRecordSetView extends IRecordSet {

	/**
	 * Check whether the given row exists.
	 *
	 * @param id The row id to check.
	 * @return <code>true</code> if there is a row at the given index
	 */
	public boolean exists(int id);

	/**
	 * Finds the next valid row, starting from <code>row</code> index included.
	 *
	 * @param row The row to start to look for the next valid row.
	 * @return The id of the next valid row.
	 */
	public int getNextValidRow(int row);

	/**
	 * Finds, in the reverse direction, the previous valid row starting from <code>row</code> included.
	 *
	 * @param row The row to start to look for the previous valid row.
	 * @return The id of the previous valid row.
	 */
	public int getPreviousValidRow(int row);

	/**
	 * Scans over every valid record and pass them to the consumer.
	 *
	 * @param consumer the consumer of the records
	 */
	public void scan(IRecordProcedure consumer);

	/**
	 * Scans over given records and pass them to the consumer.
	 *
	 * @param consumer the consumer of the records
	 * @param rowsInclusion the rows to scan
	 */
	public void scan(IRecordProcedure consumer, IBitmap rowsInclusion);

	/**
	 * Scans over not null field's records and pass them to the consumer.
	 *
	 * @param dataConsumer the consumer of matching records.
	 * @param f index of the field to restrict to not null values.
	 * @param rowsInclusion the bitmap of rows to consume.
	 */
	public void scanNonNull(final IRecordProcedure dataConsumer, final int f, final IBitmap rowsInclusion);

	/**
	 * Passes to the consumer the rows that differ between the given version and "now".
	 *
	 * @param epoch The epoch of the target version that will determine what's different.
	 * @param version  The diff is computed between this {@link IStorePartitionVersion} and "now".
	 * @param resultsConsumer The consumer of the differing rows.
	 */
	public void findRowsFromVersion(long epoch, IStorePartitionVersion version, IStorePartitionUpdate resultsConsumer);

	/**
	 * Returns a bitmap of the rows of the given field whose value is equal to the given value.
	 *
	 * @param fieldIndex The index of the field to look into
	 * @param value The value to look for
	 * @param rowsInclusion a list of rows to consider
	 * @param lastIndex the last index to consider
	 * @return A bitmap of the rows in <code>rowsInclusion</code> whose field is equal to <code>value</code>.
	 */
	public IBitmap findRowsEqualTo(int fieldIndex, Object value, IBitmap rowsInclusion, int lastIndex);

	/**
	 * Finds all rows that have the field fieldIndex equal to value, and makes the bitmap
	 * result hold a match bit for each such row.
	 */
	public void findRowsEqualTo(int fieldIndex, Object value, IBitmap rowsInclusion, IBitmap result);

	/**
	 * Finds rows from the field values which are in the set values.
	 *
	 * @param field the field to look into
	 * @param values the values to look for
	 * @param rowsInclusion the rows to consider
	 * @param limit the limit
	 * @return the matching rows
	 */
	public IBitmap findRowsInSet(int field, Set<Object> values, IBitmap rowsInclusion, int limit);

	/**
	 * Compute the number of valid rows.
	 *
	 * Beware that it can be expensive for big record sets.
	 *
	 * @return The number of valid rows. A valid row is as row that is not deleted.
	 */
	public default int computeNumValidRows() {
		// Integer.MAX_VALUE means no limit, so every valid row is visited. The cost grows with the
		// row count.
		return computeNumValidRowsWithLimit(Integer.MAX_VALUE);
	}

	/**
	 * Compute the number of valid rows up to a certain limit.
	 *
	 * @param limit The maximum number of rows to compute. If zero or negative, {@link Integer#MAX_VALUE} is used.
	 * @return The number of valid rows up to the set limit. A valid row is a row that is not deleted.
	 */
	public default int computeNumValidRowsWithLimit(int limit) {
		// A limit of zero or below means unlimited, not zero. A call with limit 0 counts all valid
		// rows.
		final int finalLimit = limit <= 0 ? Integer.MAX_VALUE : limit;

		int numExistingRows = 0;
		// Relies on getNextValidRow returning -1 when no valid row is left. Example: valid rows 0,
		// 2 and 5 with limit 2 visit 0 then 2, and stop with a count of 2. getNextValidRow is
		// still called once after the limit is reached.
		for (int row = this.getNextValidRow(0); row != -1 && numExistingRows < finalLimit; ++numExistingRows, row = this.getNextValidRow(row + 1)) {
			// Nothing to do
		}
		// Never exceeds finalLimit.
		return numExistingRows;
	}

}
