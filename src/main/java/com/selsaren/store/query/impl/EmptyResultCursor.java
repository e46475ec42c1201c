/*
 * Implements an ICursor that yields no rows. hasNext and next always return false, transfer moves
 * nothing, and getCurrentRow and getRecord throw IllegalStateException because no row is ever
 * current. The record format given to the constructor is only stored and returned. Every instance
 * hands out one shared iterator that holds no state.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Cursor returning no result.
 */
public class EmptyResultCursor implements ICursor {

	/** Iterator over an empty cursor */
	public static final Iterator<IRecordReader> EMPTY_CURSOR_ITERATOR = new EmptyCursorIterator();

	/** Record format of this cursor */
	protected final IRecordFormat format;

	/**
	 * Constructor.
	 *
	 * @param format the record format of this cursor
	 */
	public EmptyResultCursor(IRecordFormat format) {
		this.format = format;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return format;
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public boolean next() {
		return false;
	}

	@Override
	public int getCurrentRow() {
		// No row is ever positioned, so a row read is an error rather than an empty value.
		throw new IllegalStateException();
	}

	@Override
	public IRecord getRecord() {
		throw new IllegalStateException();
	}

	@Override
	public int transfer(
			final IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
			final int[] rowsBuffer,
			final int maxRows) {
		// Returns zero and leaves both buffers untouched, whatever maxRows is.
		return 0;
	}

	@Override
	public void rewind() {
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		// The iterator holds no state, so one static instance serves every cursor.
		return EMPTY_CURSOR_ITERATOR;
	}

	@Override
	public String toString() {
		return "EmptyResultCursor";
	}

	@Override
	public void close() {
		// Do nothing
	}

	/**
	 * Iterator with no elements.
	 */
	protected static class EmptyCursorIterator implements Iterator<IRecordReader> {

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public IRecordReader next() {
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
