package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;

import java.util.Iterator;

/** Base class for {@link ICursor} implementations. */
public abstract class ACursor implements ICursor {

	/** Size of a scan batch. */
	public static final int BATCH_SIZE = 1 << 4;

	/** Iterator used to return successive values of the cursor.  */
	protected Iterator<IRecordReader> iterator;

	@Override
	public Iterator<IRecordReader> iterator() {
		// Built lazily and reused, so every call returns the same iterator and the cursor is read
		// only once.
		if (this.iterator == null) {
			this.iterator = new CursorRecordIterator(this);
		}
		return this.iterator;
	}

}
