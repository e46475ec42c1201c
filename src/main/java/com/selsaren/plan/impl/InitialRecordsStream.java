package com.selsaren.plan.impl;

import com.selsaren.store.IRecordSetView;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.IRecordFlattener;

/**
 * Stream flattening the records whose rows are returned by a cursor.
 *
 *
 */
public class InitialRecordsStream extends ARecordsStream {
	/**
	 * Cursor containing all rows to flatten.
	 */
	protected final ICursor rowsCursor;
	/**
	 * Contains all the record to scan.
	 */
	protected final IRecordSetView transactionRecords;

	/**
	 * Constructor.
	 *
	 * @param rowCursor
	 * The {@link ICursor} that will return all the positions of the record we want to flatten
	 * @param recordFlattener
	 * A {@link IRecordFlattener} instance that contains the flattening instructions
	 * @param transactionRecords
	 * The {@link IRecordSetView} that contains the record to access
	 */
	public InitialRecordsStream(ICursor rowCursor, IRecordFlattener recordFlattener, IRecordSetView transactionRecords) {
		super(recordFlattener);

		this.rowsCursor = rowCursor;
		this.transactionRecords = transactionRecords;
	}

	@Override
	public boolean hasSomethingToRead() {
		return rowsCursor.hasNext();
	}

	/**
	 * Reads at most one buffer capacity of rows per call and returns how many were flattened, or 0
	 * when the cursor is already exhausted. Synchronized so two callers never advance the shared
	 * cursor at the same time.
	 */
	@Override
	protected synchronized int doTransfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer) {
		int bufferIdx = 0;

		// Try to aggregate the maximum number of record on the same call
		int[] rowsBuffer = new int[recordsBuffer.getCapacity()];

		ICursor rowsCursor = this.rowsCursor;
		while (rowsCursor.next()) {
			rowsBuffer[bufferIdx++] = rowsCursor.getCurrentRow();

			// Stop as soon as the buffer is full so the remaining rows stay in the cursor for the
			// next call. With capacity 1024 and 2500 rows, successive calls return 1024, 1024 and
			// 452.
			if (bufferIdx >= rowsBuffer.length) {
				// The rowsBuffer is full. Flush it !
				recordFlattener.flatten(rowsBuffer, bufferIdx, recordsBuffer);
				return bufferIdx;
			}
		}

		// Flush the rest
		if (bufferIdx > 0) {
			recordFlattener.flatten(rowsBuffer, bufferIdx, recordsBuffer);
		}

		return bufferIdx;
	}

	@Override
	public void close() {
		this.rowsCursor.close();
	}
}
