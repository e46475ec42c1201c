package com.selsaren.plan.impl;

import com.selsaren.plan.IRecordStream;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.IRecordFlattener;

/**
 * Abstract records stream containing a flattener.
 *
 */
public abstract class ARecordsStream implements IRecordStream {

	/** Flattener on the partition */
	protected final IRecordFlattener recordFlattener;

	protected ARecordsStream(final IRecordFlattener recordFlattener) {
		this.recordFlattener = recordFlattener;
	}

	/** @return true if the recordFlattener has something more to read */
	public abstract boolean hasSomethingToRead();

	@Override
	public int transfer(final IWritableRecordBlock<? extends IRecordReader> recordsBuffer) {
		// Stays 0 when the flattener is exhausted, and that 0 is what ends the callers' transfer
		// loops.
		int readRecordsNumber = 0;
		// doTransfer is never called once nothing is left to read.
		if (hasSomethingToRead()) {
			// Pass the buffer to the record source to fill it in with these record
			readRecordsNumber = doTransfer(recordsBuffer);
		}
		return readRecordsNumber;
	}

	/**
	 * Implementation of the filling of the buffer.
	 *
	 * @param recordsBuffer records buffer to fill.
	 * @return Size of the table added to the record buffer
	 */
	protected abstract int doTransfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer);


}
