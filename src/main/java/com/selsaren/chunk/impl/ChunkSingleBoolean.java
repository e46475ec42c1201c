/*
 * Represents a chunk in which every row holds the same boolean, storing only that value and the
 * capacity. Reads ignore the position. Writes succeed only when they would store the value already
 * held and throw otherwise. Reset and destroy have nothing to release. compress keeps the value
 * and only resizes the chunk to the new row count.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IChunkSingleValue;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;

import java.util.Objects;

/**
 * {@link IChunk} with one single boolean repeated multiple times.
 *
 * @see IChunk
 */
public class ChunkSingleBoolean extends AChunk<Boolean> implements IChunkBoolean, IChunkSingleValue<Boolean> {

	protected final boolean value;
	protected final int chunkSize;

	/**
	 * Constructor.
	 * 
	 * @param chunkSize the capacity of the chunk
	 * @param value the value of every row
	 */
	public ChunkSingleBoolean(int chunkSize, boolean value) {
		this.value = value;
		this.chunkSize = chunkSize;
	}

	@Override
	public Boolean getValue() {
		return this.value;
	}

	@Override
	public int capacity() {
		return this.chunkSize;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public boolean isNull(int position) {
		return false;
	}

	@Override
	public Boolean read(int position) {
		return this.value;
	}

	@Override
	public boolean readBoolean(int position) {
		return this.value;
	}

	@Override
	public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping,
			final int numRows) {
		final boolean value = this.value;
		for (int i = 0; i < numRows; i++) {
			// Only the destination half of each interleaved pair is read, at the odd indexes,
			// since the source row does not matter when every row holds the same value.
			int to = rowsMapping[(i << 1) + 1];
			destination.writeBoolean(to, destinationColumn, value);
		}
	}

	@Override
	public void reset() {
		// Nop
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// The estimate is 16 + 4 + 1 = 21 bytes, with no padding counted.
		long footprint = 16L; // Overhead
		footprint += 4L; // int chunkSize
		footprint += 1L; // boolean value
		return footprint;
	}

	@Override
	public boolean equals(int position, boolean b) {
		return this.value == b;
	}

	@Override
	public void write(int position, Object value) {
		// The held value is boxed for the comparison, so only a Boolean equal to it passes; null
		// or any other type throws.
		if (!Objects.equals(this.value, value)) {
			throw new UnsupportedOperationException(
					"Intended to write the value " + value + " in a " + this.getClass().getSimpleName()
					+ ", but this class only supports writing the value " + this.value);
		}
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		// Writing the value already held is a no-op; writing the other value throws, since the
		// chunk cannot hold two values.
		if (value != this.value) {
			throw new UnsupportedOperationException(
					"Intended to write the value " + value + " in a " + this.getClass().getSimpleName()
					+ ", but this class only supports writing the value " + this.value);
		}
	}

	@Override
	public IChunkBoolean compress(IRowMapping rowMapping, int[] newMinRows, int maxRow, IChunkFactory<Boolean> defaultChunkCreator) {
		if (rowMapping == IdentityRowMapping.INSTANCE) {
			// The identity mapping keeps this chunk; any other mapping yields a new chunk sized
			// maxRow with the same value.
			return this;
		} else {
			return new ChunkSingleBoolean(maxRow, this.value);
		}
	}

	@Override
	public boolean matches(Object value) {
		// Null never matches; any non-null argument is cast to Boolean before the comparison.
		return value != null && ((Boolean) value).booleanValue() == this.value;
	}

	@Override
	public String toString() {
		return this.getClass().getName() + "(value=" + this.value + ")";
	}

    @Override
    public void fill(boolean value) {
        throw new UnsupportedOperationException(this.getClass().getSimpleName() + " does not support writing");
    }
}
