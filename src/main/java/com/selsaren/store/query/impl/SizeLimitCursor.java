/*
 * Limits a wrapped cursor to a fixed number of rows, counting rows taken by next and by transfer
 * in one position counter. Records, row numbers, format and close pass straight to the wrapped
 * cursor, while rewind resets the counter and the wrapped cursor together.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

public class SizeLimitCursor extends ACursor {

	/**
	 * underlying cursor
	 */
	protected final ICursor underlying;

	/**
	 * maximum size of this cursor
	 */
	protected final int limit;

	/**
	 * current position in the cursor
	 */
	protected int position;

	public SizeLimitCursor(ICursor underlying, int limit) {
		this.underlying = underlying;
		this.limit = limit;
		this.position = 0;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.underlying.getRecordFormat();
	}

	@Override
	public void rewind() {
		this.position = 0;
		this.underlying.rewind();
	}

	@Override
	public boolean hasNext() {
		return this.position <  this.limit && this.underlying.hasNext();
	}

	@Override
	public boolean next() {
		// Checked before calling the wrapped cursor so that, once the limit is reached, it is not
		// advanced.
		if (this.position >= this.limit) {
			return false;
		}
		if (this.underlying.next()) {
			this.position ++;
			return true;
		}
		return false;
	}

	@Override
	public int getCurrentRow() {
		return this.underlying.getCurrentRow();
	}

	@Override
	public IRecordReader getRecord() {
		return this.underlying.getRecord();
	}

	@Override
	public int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer, int[] rowsBuffer, int maxRows) {
		// Asks only for the remaining allowance, for example limit 10, position 7, maxRows 5
		// requests 3, then counts what was actually returned.
		int transfered = this.underlying.transfer(recordsBuffer, rowsBuffer, Math.min(maxRows, this.limit - this.position));
		this.position += transfered;
		return transfered;
	}

	@Override
	public void close() {
		this.underlying.close();
	}
}
