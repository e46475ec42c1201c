/*
 * Reads record fields through a table cursor instead of holding values itself: setRow moves the
 * cursor, and every isNull, read and typed read passes the field position straight to the cursor
 * at whatever row it currently sits on. The reader therefore keeps no row of its own, so setRow
 * must come before reads, and moving the same cursor elsewhere changes what this reader returns.
 */
package com.selsaren.store.record.impl;

import com.ixdaro.table.ITableCursor;
import com.selsaren.store.IRecordSetReader;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;

/**
 * Implementation of {@link IRecordReader} retrieving the fields from an {@link ITableCursor}.
 *
 */
public class ChunkRecordReader extends ARecordReader implements IRecordSetReader {

	/** the record format matching the underlying chunks */
	private final IRecordFormat recordFormat;
	/** the cursor to the underlying data */
	private final ITableCursor cursor;

	@Override
	public void setRow(int row) {
		// The row is not stored here; only the cursor tracks it.
		this.cursor.moveToRow(row);
	}

	@Override
	public IRecordFormat getFormat() {
		return this.recordFormat;
	}

	@Override
	public boolean isNull(int position) {
		return this.cursor.isNull(position);
	}

	@Override
	public Object read(int position) {
		return this.cursor.read(position);
	}

	@Override
	public boolean readBoolean(int position) {
		return this.cursor.readBoolean(position);
	}

	@Override
	public int readInt(int position) {
		return this.cursor.readInt(position);
	}

	@Override
	public long readLong(int position) {
		return this.cursor.readLong(position);
	}

	@Override
	public double readDouble(int position) {
		return this.cursor.readDouble(position);
	}

	@Override
	public float readFloat(int position) {
		return this.cursor.readFloat(position);
	}

	@Override
	public void transfer(IRecordAcceptor acceptor) {
		// Values come from the cursor's current row, so call setRow first.
		Records.transfer(this, acceptor);
	}

	@Override
	public int readHashCode(int fieldIndex) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The field positions in recordFormat must match the cursor's column positions, since reads by
	 * name resolve through the format but then index the cursor directly.
	 */
	public ChunkRecordReader(IRecordFormat recordFormat, ITableCursor cursor) {
		this.recordFormat = recordFormat;
		this.cursor = cursor;
	}
}
