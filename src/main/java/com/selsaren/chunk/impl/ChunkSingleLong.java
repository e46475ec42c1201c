/*
 * Serves as a long column chunk in which every position reports one fixed value, with only that
 * value and the size stored. Reads ignore the position and convert to float or double where asked.
 * Writes verify rather than store: int writes widen and reuse the writeLong check, a differing
 * value raises UnsupportedOperationException, and addLong and fill always throw. Transfer writes
 * the value to each mapped destination row, and compress keeps or resizes the chunk.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunkLong;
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
public class ChunkSingleLong extends AChunk<Long> implements IChunkLong, IChunkSingleValue<Long> {
	/** The value returned by the class */
	protected final long value;

	/** Size of the chunk. */
	protected final int chunkSize;

	/**
	 * Constructs.
	 *
	 * @param chunkSize The size of the chunk
	 * @param value The value returned by the chunk
	 */
	public ChunkSingleLong(final int chunkSize, long value) {
		this.value = value;
		this.chunkSize = chunkSize;
	}


	@Override
	public Long getValue() {
		return value;
	}


	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}


	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint = 16L; // object header
		footprint += 4L; // chunkSize
		// 16 + 4 + 8 = 28 bytes, constant in chunkSize.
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
	public Long read(final int position) {
		return this.value;
	}


	@Override
	public long readLong(int position) {
		return this.value;
	}


	@Override
	public float readFloat(int position) {
		// Long to float keeps only 24 significant bits, so large values come back rounded, e.g.
		// 2^24 + 1 reads as 2^24.
		return this.value;
	}


	@Override
	public double readDouble(int loc) {
		// Long to double keeps 53 bits: 2^53 + 1 reads as 2^53.
		return this.value;
	}


	@Override
	public boolean isDead() {
		return false;
	}


	@Override
	public boolean equals(int loc, long value) {
		return value == this.value;
	}


	@Override
	public void write(int position, Object value) {
		// After boxing, only a Long with the same value matches; an Integer 7 against a stored 7
		// throws.
		if (!Objects.equals(this.value, value)) {
			throw new UnsupportedOperationException("Intended to write the value " + value + " in a "
					+ getClass().getSimpleName() + ", but this class only supports writing the value " + this.value);
		}
	}


	@Override
	public void writeInt(int position, int value) {
		// Int widens to long exactly, so this check is the same as writeLong's.
		writeLong(position, value);
	}


	@Override
	public void writeLong(int position, long value) {
		if (this.value != value) {
			throw new UnsupportedOperationException("Intended to write the value " + value + " in a "
					+ getClass().getSimpleName() + ", but this class only supports writing the value " + this.value);
		}
	}


	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		final long value = this.value;

		for (int i = 0; i < numRows; i++) {
			// Only the destination half of each pair is read; numRows 0 writes nothing.
			final int to = rowsMapping[(i << 1) + 1];
			destination.writeLong(to, destinationColumn, value);
		}
	}

	@Override
	public void reset() {}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}


	@Override
	public IChunkLong compress(IRowMapping mapping, final int[] arrayMapping, final int newChunkSize, IChunkFactory<Long> defaultChunkCreator) {
		// Compressing a constant column needs no copying: identity returns this, and any other
		// mapping gets a new chunk of the new size.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		} else {
			return new ChunkSingleLong(newChunkSize, this.value);
		}
	}


	@Override
	public boolean matches(Object value) {
		// as this chunk is long, we ensure that only a long can match
		return value != null && ((Long) value) == this.value;
	}

	@Override
	public String toString() {
		return getClass().getName() + "(value=" + value + ")";
	}

	@Override
	public void addLong(int loc, long value) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}


	@Override
	public void fill(long value) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}
}
