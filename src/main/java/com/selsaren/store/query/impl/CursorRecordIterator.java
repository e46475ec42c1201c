package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;

import java.util.NoSuchElementException;

/**
 * Iterator over the records of a cursor. The returned reader is the one of the cursor, which moves
 * to the next record on the next call to {@link #next()}.
 */
public class CursorRecordIterator extends ACursorIterator<IRecordReader> {

	/**
	 * Constructor.
	 *
	 * @param cursor the cursor to iterate on
	 */
	public CursorRecordIterator(final ICursor cursor) {
		super(cursor);
	}

	@Override
	public IRecordReader next() {
		final IRecordReader record = nextRecord();
		if (record == null) {
			throw new NoSuchElementException("The cursor has no more records.");
		}
		return record;
	}

}
