package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.Iterator;

/**
 * A view of a writable block whose rows start at an offset of the rows of the underlying block: row
 * <code>r</code> of the view is row <code>offset + r</code> of the underlying block.
 *
 * @param <RecordT> the type of the records
 */
public class OffsetRecordBlock<RecordT extends IRecordReader> extends ARecordBlock<RecordT> implements IWritableRecordBlock<RecordT> {

	/** The underlying block */
	protected final IWritableRecordBlock<RecordT> underlying;

	/** The row of the underlying block where the view starts */
	protected int offset;

	/**
	 * Constructor of a view starting at the first row.
	 *
	 * @param underlying the underlying block
	 */
	public OffsetRecordBlock(final IWritableRecordBlock<RecordT> underlying) {
		this.underlying = underlying;
	}

	/**
	 * @param offset the row of the underlying block where the view starts
	 */
	public void setOffset(final int offset) {
		this.offset = offset;
	}

	@Override
	public int size() {
		return Math.max(0, this.underlying.size() - this.offset);
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.underlying.getRecordFormat();
	}

	@Override
	public void ensureCapacity(final int capacity) {
		this.underlying.ensureCapacity(this.offset + capacity);
	}

	@Override
	public int getCapacity() {
		return this.underlying.getCapacity() - this.offset;
	}

	@Override
	public void clear() {
		// Only the rows of the view go: the underlying block keeps its rows before the offset.
		final int kept = Math.min(this.offset, this.underlying.size());
		this.underlying.clear();
		if (kept > 0) {
			this.underlying.writeComplete(kept - 1);
		}
	}

	@Override
	public void copy(final IRecordReader srcRecord, final int[] srcFields, final int row, final int[] fields) {
		this.underlying.copy(srcRecord, srcFields, this.offset + row, fields);
	}

	@Override
	public void writeStarted(final int row) {
		this.underlying.writeStarted(this.offset + row);
	}

	@Override
	public void writeComplete(final int row) {
		this.underlying.writeComplete(this.offset + row);
	}

	@Override
	public void write(final int row, final int field, final Object value) {
		this.underlying.write(this.offset + row, field, value);
	}

	@Override
	public void writeBoolean(final int row, final int field, final boolean value) {
		this.underlying.writeBoolean(this.offset + row, field, value);
	}

	@Override
	public void writeInt(final int row, final int field, final int value) {
		this.underlying.writeInt(this.offset + row, field, value);
	}

	@Override
	public void writeLong(final int row, final int field, final long value) {
		this.underlying.writeLong(this.offset + row, field, value);
	}

	@Override
	public void writeDouble(final int row, final int field, final double value) {
		this.underlying.writeDouble(this.offset + row, field, value);
	}

	@Override
	public void writeFloat(final int row, final int field, final float value) {
		this.underlying.writeFloat(this.offset + row, field, value);
	}

	@Override
	public boolean isNull(final int row, final int field) {
		return this.underlying.isNull(this.offset + row, field);
	}

	@Override
	public Object read(final int row, final int field) {
		return this.underlying.read(this.offset + row, field);
	}

	@Override
	public boolean readBoolean(final int row, final int field) {
		return this.underlying.readBoolean(this.offset + row, field);
	}

	@Override
	public int readInt(final int row, final int field) {
		return this.underlying.readInt(this.offset + row, field);
	}

	@Override
	public long readLong(final int row, final int field) {
		return this.underlying.readLong(this.offset + row, field);
	}

	@Override
	public double readDouble(final int row, final int field) {
		return this.underlying.readDouble(this.offset + row, field);
	}

	@Override
	public float readFloat(final int row, final int field) {
		return this.underlying.readFloat(this.offset + row, field);
	}

	@Override
	public Iterator<RecordT> iterator() {
		final Iterator<RecordT> it = this.underlying.iterator();
		for (int i = 0; i < this.offset && it.hasNext(); i++) {
			it.next();
		}
		return it;
	}

}
