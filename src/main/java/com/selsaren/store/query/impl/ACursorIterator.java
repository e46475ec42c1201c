package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;

import java.util.Iterator;

/**
 * Abstract class for iterators over {@link ICursor cursors}, providing common functionalities.
 */
public abstract class ACursorIterator<R> implements Iterator<R>, AutoCloseable {

	/** Underlying cursor of the iterator. */
	protected final ICursor cursor;

	/**
	 * Constructor.
	 *
	 * @param cursor cursor the iterator will use to extract data.
	 */
	protected ACursorIterator(ICursor cursor) {
		this.cursor = cursor;
	}

	@Override
	public boolean hasNext() {
		return this.cursor.hasNext();
	}

	/**
	 * @return the next {@link IRecordReader} of the cursor or {@code null} if the cursor is exhausted.
	 */
	protected IRecordReader nextRecord() {
		// Each call advances the cursor and uses up one record; at the end it returns null rather
		// than throwing.
		return this.cursor.next() ? this.cursor.getRecord() : null;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Removals are not supported by cursor iterators.");
	}

	@Override
	public void close() {
		// Closing the iterator closes the cursor it wraps.
		this.cursor.close();
	}

}
