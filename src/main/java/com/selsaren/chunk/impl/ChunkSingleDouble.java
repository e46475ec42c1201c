/*
 * Stands in for a column of doubles in which every position up to capacity holds one fixed value,
 * so reads ignore the position and no per-row storage exists. Writes act only as checks: the
 * stored value is accepted as a no-op, anything else raises UnsupportedOperationException, and
 * addDouble and fill always throw. Int, long and float writes widen to double and share the
 * writeDouble check. Transfer copies the value to mapped rows, and compress keeps or resizes the
 * chunk.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkSingleValue;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;

import java.util.Objects;

/**
 * A chunk that returns the same value at every position.
 * <p>
 * Writing any value other than the stored one is not supported.
 *
 */
public class ChunkSingleDouble extends AChunk<Double> implements IChunkDouble, IChunkSingleValue<Double> {
	/** The value returned by the class */
	protected final double value;

	/** Size of the chunk. */
	protected final int chunkSize;

	/**
	 * Constructs.
	 *
	 * @param chunkSize The size of the chunk
	 * @param value The value returned by the chunk
	 */
	public ChunkSingleDouble(final int chunkSize, double value) {
		this.value = value;
		this.chunkSize = chunkSize;
	}


	@Override
	public Double getValue() {
		return value;
	}


	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}


	@Override
	protected long getOnHeapMemoryUsed() {
		// A fixed 16 + 4 + 8 = 28 bytes whatever chunkSize is, since no per-row array exists.
		long footprint = 16L; // object header
		footprint += 4L; // chunkSize
		footprint += 8L; // value
		return footprint;
	}


	@Override
	public int capacity() {
		return this.chunkSize;
	}


	@Override
	public boolean isNull(final int position) {
		return false;
	}


	@Override
	public Double read(final int position) {
		return this.value;
	}


	@Override
	public double readDouble(final int position) {
		return this.value;
	}


	@Override
	public boolean isDead() {
		return false;
	}


	@Override
	public boolean equals(int loc, double value) {
		return this.value == value;
	}


	@Override
	public void write(int position, Object value) {
		// The stored double is boxed, so only a Double equal under Double.equals passes; an
		// Integer 3 against a stored 3.0 throws.
		if (!Objects.equals(this.value, value)) {
			throw new UnsupportedOperationException("Intended to write the value " + value + " in a "
					+ getClass().getSimpleName() + ", but this class only supports writing the value " + this.value);
		}
	}


	@Override
	public void writeInt(int position, int value) {
		writeDouble(position, value);
	}


	@Override
	public void writeLong(int position, long value) {
		writeDouble(position, value);
	}


	@Override
	public void writeFloat(int position, float value) {
		writeDouble(position, value);
	}


	@Override
	public void writeDouble(int position, double value) {
		if (value != this.value) {
			throw new UnsupportedOperationException("Intended to write the value " + value + " in a "
					+ getClass().getSimpleName() + ", but this class only supports writing the value " + this.value);
		}
	}


	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		final double value = this.value;

		for (int i = 0; i < numRows; i++) {
			// Rows come in pairs and only the odd slot, the destination row, is read, since the
			// source value is the same everywhere: numRows 2 with {0, 5, 1, 9} writes rows 5 and
			// 9.
			final int to = rowsMapping[(i << 1) + 1];
			destination.writeDouble(to, destinationColumn, value);
		}
	}

	@Override
	public void reset() {}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}


	@Override
	public IChunkDouble compress(IRowMapping mapping, final int[] arrayMapping, final int newChunkSize, IChunkFactory<Double> defaultChunkCreator) {
		// Remapping rows cannot change a constant column, so identity reuses this instance and any
		// other mapping only needs the new size.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		} else {
			return new ChunkSingleDouble(newChunkSize, this.value);
		}
	}


	@Override
	public boolean matches(Object value) {
		// as this chunk is double, we ensure that only a double can match
		return value != null && ((Double) value) == this.value;
	}

	@Override
	public String toString() {
		return getClass().getName() + "(value=" + value + ")";
	}

	@Override
	public void addDouble(int loc, double value) {
		// Throws even when adding zero would leave the value unchanged.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}


	@Override
	public void fill(double value) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}
}
