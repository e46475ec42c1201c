package com.selsaren.store.query.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.store.query.IRowsIterator;

/**
 * Iterator using a list of rows.
 */
public class RowListIterator implements IRowsIterator {

	/** List of rows. */
	protected final IBitmap rows;

	/** Size of the list. */
	protected final int size;

	/** Iterator on the list of rows. */
	protected IIntIterator iterator;

	/**
	 * Constructor.
	 *
	 * @param rows List of rows.
	 */
	public RowListIterator(IBitmap rows) {
		super();
		this.rows = rows;
		// Cardinality is read once here; size and size(limit) return this cached count.
		this.size = rows.cardinality();
		this.iterator = rows.getIterator();
	}

	@Override
	public boolean hasNextRow() {
		return this.iterator.hasNext();
	}

	@Override
	public int nextRow() {
		return this.iterator.next();
	}

	@Override
	public void rewind() {
		this.iterator.rewind();
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public int size(int limit) {
		// A limit of zero or less means no limit, e.g. size(16) with 40 rows gives 16, and with 5
		// rows gives 5.
		return limit <= 0 ? this.size : Math.min(limit, this.size);
	}
}
