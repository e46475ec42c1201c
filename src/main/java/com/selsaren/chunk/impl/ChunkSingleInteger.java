/*
 * Represents an int column chunk whose every position holds one fixed value, kept with the chunk
 * size and no per-row storage. Reads at any position return that value: the long, float and double
 * reads are built on readInt by widening, and the boxed read autoboxes it. Writes only confirm the
 * stored value, throwing UnsupportedOperationException otherwise, and addInt and fill always
 * throw. The value is also reported as the boundary, with order 0. Transfer copies the value to
 * mapped rows, and compress reuses or resizes the chunk.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkPrimitiveInteger;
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
public class ChunkSingleInteger extends AChunk<Integer> implements IChunkPrimitiveInteger, IChunkSingleValue<Integer> {
	/** The value returned by the class */
	protected final int value;
	/** Size of the chunk. */
	protected final int chunkSize;

	/**
	 * Constructs.
	 *
	 * @param chunkSize The size of the chunk
	 * @param value The value returned by the chunk
	 */
	public ChunkSingleInteger(final int chunkSize, int value) {
		this.value = value;
		this.chunkSize = chunkSize;
	}


	@Override
	public Integer getValue() {
		return value;
	}


	@Override
	public int getBoundary() {
		return value;
	}


	@Override
	public int getOrder() {
		return 0;
	}


	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}


	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint = 16L; // object header
		footprint += 4L; // chunkSize
		// 16 + 4 + 4 = 24 bytes regardless of chunkSize.
		footprint += 4L; // value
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
	public Integer read(final int position) {
		return readInt(position);
	}


	@Override
	public int readInt(int position) {
		return this.value;
	}


	@Override
	public long readLong(int position) {
		return readInt(position);
	}


	@Override
	public float readFloat(int position) {
		// Widening to float rounds large ints: a stored 16777217 reads back as 16777216f.
		return readInt(position);
	}


	@Override
	public double readDouble(int position) {
		return readInt(position);
	}


	@Override
	public boolean isDead() {
		return false;
	}


	@Override
	public boolean equals(int loc, int value) {
		return this.value == value;
	}


	@Override
	public void write(int position, Object value) {
		// After boxing, only an Integer with the same value matches; a Long 5 against a stored 5
		// throws.
		if (!Objects.equals(this.value, value)) {
			throw new UnsupportedOperationException("Intended to write the value " + value + " in a "
					+ getClass().getSimpleName() + ", but this class only supports writing the value " + this.value);
		}
	}


	@Override
	public void writeInt(int position, int value) {
		// Primitive comparison, so no boxing or type check is involved as it is in write.
		if (this.value != value) {
			throw new UnsupportedOperationException("Intended to write the value " + value + " in a "
					+ getClass().getSimpleName() + ", but this class only supports writing the value " + this.value);
		}
	}


	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		final int value = this.value;

		for (int i = 0; i < numRows; i++) {
			// rowsMapping[2i+1] is the destination row for pair i, e.g. i = 3 reads index 7; the
			// other slot of the pair is not needed because the value is constant.
			final int to = rowsMapping[(i << 1) + 1];
			destination.writeInt(to, destinationColumn, value);
		}
	}

	@Override
	public void reset() {}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}


	@Override
	public IChunkInteger compress(IRowMapping mapping, final int[] arrayMapping, final int newChunkSize, IChunkFactory<Integer> defaultChunkCreator) {
		// Identity leaves rows in place, so this instance is returned as is; otherwise a fresh
		// chunk of newChunkSize carries the same value.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		} else {
			return new ChunkSingleInteger(newChunkSize, this.value);
		}
	}


	@Override
	public boolean matches(Object value) {
		// as this chunk is integer, we ensure that only an integer can match
		return value != null && ((Integer) value) == this.value;
	}

	@Override
	public String toString() {
		return getClass().getName() + "(value=" + value + ")";
	}

	@Override
	public void addInt(int loc, int value) {
		// Always throws, even for adding 0, unlike writeInt, which accepts a no-op.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}


	@Override
	public void fill(int value) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}
}
