/*
 * Stores records of a fixed capacity in one ChunkSet, with one transient chunk per field of the
 * format, and forwards every typed read and write to it. A writer calls writeStarted, which only
 * checks the row against the capacity, then the write methods, then writeComplete, which moves
 * size to one past the highest completed row. The capacity never grows. Iteration walks rows 0 to
 * size - 1, each through its own reader over a fresh cursor of the chunk set.
 */
package com.selsaren.store.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.impl.ARecordBlock;
import com.selsaren.store.record.impl.ChunkRecordReader;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A writable block of records of fixed capacity, stored in the columns of a {@link ChunkSet}. Its size is
 * one past the last row whose writing completed.
 */
public class ChunkSetRecordBlock extends ARecordBlock<IRecordReader> implements IWritableRecordBlock<IRecordReader> {

	/** The format of the records */
	protected final IRecordFormat format;

	/** The columns of the records */
	protected final ChunkSet chunkSet;

	/** The number of rows the block can hold */
	protected final int capacity;

	/** The number of written rows */
	protected int size;

	/**
	 * Constructor.
	 *
	 * @param format the format of the records
	 * @param capacity the number of rows the block can hold
	 */
	public ChunkSetRecordBlock(final IRecordFormat format, final int capacity) {
		this.format = format;
		this.capacity = capacity;
		final int fieldCount = format.getFieldCount();
		final IChunkFactory<?>[] factories = new IChunkFactory<?>[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			final int type = format.getType(i);
			// The type is read into a local on each pass, so each lambda keeps its own field's
			// type. The chunks are transient and get null allocation settings.
			factories[i] = new ChunkFactory<>(true, null, (allocator, settings, chunkSize) -> allocator.allocateChunk(type, chunkSize, settings));
		}
		// A capacity of 0 still gets chunks of one row.
		this.chunkSet = new ChunkSet(factories, Math.max(1, capacity), fieldCount);
	}

	/**
	 * @param columnIndex the index of a field
	 * @return the chunk holding the values of the field
	 */
	@Override
	public IChunk<?> getColumn(final int columnIndex) {
		return this.chunkSet.getColumn(columnIndex);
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
		// Only checks the capacity and never allocates. With a capacity of 8, writeStarted(8) asks
		// for 9 and throws.
		if (capacity > this.capacity) {
			throw new IllegalArgumentException("Cannot expand the capacity to " + capacity + ". The capacity is " + this.capacity);
		}
	}

	@Override
	public int getCapacity() {
		return this.capacity;
	}

	@Override
	public void clear() {
		// The values stay in the chunks. Only size and the iterator stop covering them, and the
		// row-based read methods still return them.
		this.size = 0;
	}

	@Override
	public void copy(final IRecordReader srcRecord, final int[] srcFields, final int row, final int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			write(row, fields[i], srcRecord.read(srcFields[i]));
		}
		// Marks the row complete after all fields are copied, so size covers it.
		writeComplete(row);
	}

	@Override
	public void writeStarted(final int row) {
		ensureCapacity(row + 1);
	}

	@Override
	public void writeComplete(final int row) {
		// Completion order does not matter. Completing row 5 and then row 2 leaves size at 6, so
		// rows 3 and 4 count even if never written.
		if (row >= this.size) {
			this.size = row + 1;
		}
	}

	@Override
	public void write(final int row, final int field, final Object value) {
		this.chunkSet.write(row, field, value);
	}

	@Override
	public void writeBoolean(final int row, final int field, final boolean value) {
		this.chunkSet.writeBoolean(row, field, value);
	}

	@Override
	public void writeInt(final int row, final int field, final int value) {
		this.chunkSet.writeInt(row, field, value);
	}

	@Override
	public void writeLong(final int row, final int field, final long value) {
		this.chunkSet.writeLong(row, field, value);
	}

	@Override
	public void writeDouble(final int row, final int field, final double value) {
		this.chunkSet.writeDouble(row, field, value);
	}

	@Override
	public void writeFloat(final int row, final int field, final float value) {
		this.chunkSet.writeFloat(row, field, value);
	}

	@Override
	public boolean isNull(final int row, final int field) {
		return this.chunkSet.isNull(row, field);
	}

	@Override
	public Object read(final int row, final int field) {
		return this.chunkSet.read(row, field);
	}

	@Override
	public boolean readBoolean(final int row, final int field) {
		return this.chunkSet.readBoolean(row, field);
	}

	@Override
	public int readInt(final int row, final int field) {
		return this.chunkSet.readInt(row, field);
	}

	@Override
	public long readLong(final int row, final int field) {
		return this.chunkSet.readLong(row, field);
	}

	@Override
	public double readDouble(final int row, final int field) {
		return this.chunkSet.readDouble(row, field);
	}

	@Override
	public float readFloat(final int row, final int field) {
		return this.chunkSet.readFloat(row, field);
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		return new Iterator<>() {

			protected int row = 0;

			@Override
			public boolean hasNext() {
				// Reads size on each call, so rows completed during iteration are also returned.
				return this.row < ChunkSetRecordBlock.this.size;
			}

			@Override
			public IRecordReader next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Each call builds a new reader on a new cursor. A reader returned earlier keeps
				// its row when next is called again.
				final ChunkRecordReader reader = new ChunkRecordReader(ChunkSetRecordBlock.this.format, ChunkSetRecordBlock.this.chunkSet.createCursor());
				reader.setRow(this.row++);
				return reader;
			}
		};
	}

}
