package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A growable block of writable records of a format. The size of the block is one past the last row
 * whose writing completed.
 */
public class RecordBlock extends ARecordBlock<IRecordReader> implements IWritableRecordBlock<IRecordReader> {

	/** The format of the records */
	protected final IRecordFormat format;

	/** The records, as many as the capacity */
	protected final List<IWritableRecord> records = new ArrayList<>();

	/** The number of written records */
	protected int size;

	/**
	 * Constructor of an empty block.
	 *
	 * @param format the format of the records
	 */
	public RecordBlock(final IRecordFormat format) {
		this.format = format;
	}

	/**
	 * @param position the row of a record
	 * @return the record at this row
	 */
	public IWritableRecord getRecord(final int position) {
		return this.records.get(position);
	}

	/**
	 * Replaces a record of the block.
	 *
	 * @param position the row of the record to replace
	 * @param record the new record, of the format of this block
	 * @return the replaced record
	 */
	public IWritableRecord swap(final int position, final IWritableRecord record) {
		return this.records.set(position, record);
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.format;
	}

	@Override
	public void ensureCapacity(final int capacity) {
		while (this.records.size() < capacity) {
			this.records.add(this.format.newRecord());
		}
	}

	@Override
	public int getCapacity() {
		return this.records.size();
	}

	@Override
	public void clear() {
		this.size = 0;
	}

	@Override
	public void copy(final IRecordReader srcRecord, final int[] srcFields, final int row, final int[] fields) {
		ensureCapacity(row + 1);
		for (int i = 0; i < fields.length; i++) {
			write(row, fields[i], srcRecord.read(srcFields[i]));
		}
		writeComplete(row);
	}

	@Override
	public void writeStarted(final int row) {
		ensureCapacity(row + 1);
	}

	@Override
	public void writeComplete(final int row) {
		if (row >= this.size) {
			this.size = row + 1;
		}
	}

	@Override
	public void write(final int row, final int field, final Object value) {
		this.records.get(row).write(field, value);
	}

	@Override
	public void writeBoolean(final int row, final int field, final boolean value) {
		this.records.get(row).writeBoolean(field, value);
	}

	@Override
	public void writeInt(final int row, final int field, final int value) {
		this.records.get(row).writeInt(field, value);
	}

	@Override
	public void writeLong(final int row, final int field, final long value) {
		this.records.get(row).writeLong(field, value);
	}

	@Override
	public void writeDouble(final int row, final int field, final double value) {
		this.records.get(row).writeDouble(field, value);
	}

	@Override
	public void writeFloat(final int row, final int field, final float value) {
		this.records.get(row).writeFloat(field, value);
	}

	@Override
	public boolean isNull(final int row, final int field) {
		return this.records.get(row).isNull(field);
	}

	@Override
	public Object read(final int row, final int field) {
		return this.records.get(row).read(field);
	}

	@Override
	public boolean readBoolean(final int row, final int field) {
		return this.records.get(row).readBoolean(field);
	}

	@Override
	public int readInt(final int row, final int field) {
		return this.records.get(row).readInt(field);
	}

	@Override
	public long readLong(final int row, final int field) {
		return this.records.get(row).readLong(field);
	}

	@Override
	public double readDouble(final int row, final int field) {
		return this.records.get(row).readDouble(field);
	}

	@Override
	public float readFloat(final int row, final int field) {
		return this.records.get(row).readFloat(field);
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		final Iterator<IWritableRecord> it = this.records.subList(0, this.size).iterator();
		return new Iterator<>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public IRecordReader next() {
				return it.next();
			}
		};
	}

}
