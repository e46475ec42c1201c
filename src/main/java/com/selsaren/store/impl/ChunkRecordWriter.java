/*
 * Adapts a ChunkSet to the record-acceptor interface by sending every field write or increment to
 * one fixed row, chosen with setWriteRow. The transfer start and end callbacks do nothing, so one
 * writer can be reused across rows by calling setWriteRow again between records.
 */
package com.selsaren.store.impl;

import com.selsaren.store.record.IRecordAcceptor;

/**
 * Object that can wrap {@link ChunkSet}
 * with an unchanging write row to write to.
 */
public class ChunkRecordWriter implements IRecordAcceptor {
	
	protected ChunkSet chunks;
	protected int rowIndex;
	
	/**
	 * Must run before any write, since chunks starts null and rowIndex starts at 0.
	 */
	public void setWriteRow(int rowIndex, ChunkSet chunks) {
		this.rowIndex = rowIndex;
		this.chunks = chunks;
	}

	@Override
	public void transferStarted(final int recordLength) {
	}

	@Override
	public void transferComplete() {
	}

	@Override
	public void write(int fieldIndex, Object o) {
		chunks.write(rowIndex, fieldIndex, o);
	}

	@Override
	public void writeBoolean(final int fieldIndex, final boolean b) {
		chunks.writeBoolean(this.rowIndex, fieldIndex, b);
	}

	@Override
	public void writeInt(final int fieldIndex, final int i) {
		chunks.writeInt(this.rowIndex, fieldIndex, i);
	}

	@Override
	public void writeLong(final int fieldIndex, final long l) {
		chunks.writeLong(this.rowIndex, fieldIndex, l);
	}

	@Override
	public void writeDouble(final int fieldIndex, final double d) {
		chunks.writeDouble(this.rowIndex, fieldIndex, d);
	}

	@Override
	public void writeFloat(final int fieldIndex, final float f) {
		chunks.writeFloat(this.rowIndex, fieldIndex, f);
	}

	@Override
	public void addLong(int fieldIndex, long addedValue) {
		// Unlike the write methods, which call the chunk set directly, the add methods fetch the
		// column for fieldIndex and add the value to what is already stored at rowIndex.
		this.chunks.getColumn(fieldIndex).addLong(this.rowIndex, addedValue);
	}

	@Override
	public void addInt(int fieldIndex, int addedValue) {
		this.chunks.getColumn(fieldIndex).addInt(this.rowIndex, addedValue);
	}

	@Override
	public void addDouble(int fieldIndex, double addedValue) {
		this.chunks.getColumn(fieldIndex).addDouble(this.rowIndex, addedValue);
	}

	@Override
	public void addFloat(int fieldIndex, float addedValue) {
		this.chunks.getColumn(fieldIndex).addFloat(this.rowIndex, addedValue);
	}

}
