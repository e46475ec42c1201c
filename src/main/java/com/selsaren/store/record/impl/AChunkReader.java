package com.selsaren.store.record.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.store.IRecordSetReader;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;

/**
 * Implementation of an {@link IRecordReader} on top of an array of {@link IChunk}s. Uses {@link IChunk#isNull(int)},
 * {@link IChunk#read(int)}, ... to read the fields values.
 * 
 */
public abstract class AChunkReader extends ARecordReader implements IRecordSetReader {

	/** the record format matching the underlying chunks */
	protected final IRecordFormat recordFormat;

	/**
	 * an array of the underlying data structures.
	 * Each index corresponds to the index of a field in the recordFormat and
	 * each value in the array is who contains the vector values for a particular
	 * field.
	 */
	protected final IChunk<?>[] underlyingChunks;

	/** the physical position of the record in the underlying chunks */
	protected int physicalRow;

	/**
	 * Constructor.
	 * 
	 * @param recordFormat the record format matching the chunks
	 * @param chunks the underlying chunks, one per field
	 */
	protected AChunkReader(IRecordFormat recordFormat, IChunk<?>[] chunks) {
		// The chunk array is kept as given, not copied. Index i must hold the chunk for field i of
		// recordFormat, because every read indexes it by field position.
		this.recordFormat = recordFormat;
		this.underlyingChunks = chunks;
	}

	/**
	 * Converts the record position provided in the case of direct read, to a position in the underlying vectors.
	 *
	 * @param row the row.
	 *
	 * @return the position in the underlying chunks
	 */
	protected abstract int getPhysicalRow(int row);

	@Override
	public void setRow(final int row) {
		// The logical row is translated once here, and every later read uses physicalRow. Call
		// setRow before reading, and again after moving to another record.
		this.physicalRow = getPhysicalRow(row);
	}

	@Override
	public IRecordFormat getFormat() {
		return this.recordFormat;
	}

	@Override
	public boolean isNull(final int position) {
		// position is a field index straight into underlyingChunks. A value outside the format's
		// field range throws ArrayIndexOutOfBoundsException.
		return this.underlyingChunks[position].isNull(this.physicalRow);
	}

	@Override
	public Object read(final int position) {
		return this.underlyingChunks[position].read(this.physicalRow);
	}

	@Override
	public boolean readBoolean(final int position) {
		return this.underlyingChunks[position].readBoolean(this.physicalRow);
	}

	@Override
	public int readInt(final int position) {
		return this.underlyingChunks[position].readInt(this.physicalRow);
	}

	@Override
	public long readLong(final int position) {
		return this.underlyingChunks[position].readLong(this.physicalRow);
	}

	@Override
	public double readDouble(final int position) {
		return this.underlyingChunks[position].readDouble(this.physicalRow);
	}

	@Override
	public float readFloat(final int position) {
		return this.underlyingChunks[position].readFloat(this.physicalRow);
	}

	@Override
	public void transfer(final IRecordAcceptor acceptor) {
		Records.transfer(this, acceptor);
	}

	@Override
	public int readHashCode(final int fieldIndex) {
		// Per-field hash codes are not available from chunk readers. Callers get
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}
}
