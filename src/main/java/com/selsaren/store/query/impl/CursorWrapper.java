package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.ICursorConverter;

import java.util.Iterator;

/**
 * Cursor wrapper implementing Iterable
 *
 *
 * @param <T> the type the row mapper transforms into
 */
public class CursorWrapper<T> implements Iterable<T>, AutoCloseable {

	/**
	 * The cursor used by iterator
	 */
	protected ICursor cursor;
	/**
	 * Converts the current row of the cursor
	 */
	protected ICursorConverter<T> rowMapper;

	/**
	 * Constructor
	 */
	public CursorWrapper(ICursor cursor, ICursorConverter<T> rowMapper) {
		this.cursor = cursor;
		this.rowMapper = rowMapper;
	}

	@Override
	public Iterator<T> iterator() {
		// Each call returns a new iterator over the same cursor, so all iterators share one
		// position.
		return new Iterator<T>() {

			@Override
			public boolean hasNext() {
				return CursorWrapper.this.cursor.hasNext();
			}

			@Override
			public T next() {
				// The result of next() is not checked, so hasNext must be called first.
				CursorWrapper.this.cursor.next();
				return CursorWrapper.this.rowMapper.mapRow(CursorWrapper.this.cursor);
			}

			@Override
			public void remove() {
				// Rows cannot be removed through this iterator.
				throw new UnsupportedOperationException();
			}

		};
	}

	@Override
	public void close() throws Exception {
		this.cursor.close();
	}

}
