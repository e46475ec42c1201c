package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IWritableRecord;

/**
 * A writable block holding a single record, at row 0.
 */
public class SingleRowWritableRecordBlock extends RecordBlock {

	/**
	 * Constructor.
	 *
	 * @param format the format of the record
	 */
	public SingleRowWritableRecordBlock(final IRecordFormat format) {
		super(format);
		super.ensureCapacity(1);
	}

	/**
	 * @return the record of the block
	 */
	public IWritableRecord getRecord() {
		return getRecord(0);
	}

	@Override
	public void ensureCapacity(final int capacity) {
		if (capacity > 1) {
			throw new IllegalArgumentException("A single row block cannot hold " + capacity + " rows.");
		}
	}

}
