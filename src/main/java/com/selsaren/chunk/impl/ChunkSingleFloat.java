/*
 * Models a float column chunk whose every position reports one fixed value, held with the chunk
 * size and nothing else. Reads ignore the position, and readDouble widens the float. Writes only
 * confirm the stored value: int and long writes convert to float and reuse the writeFloat check, a
 * differing value throws UnsupportedOperationException, and addFloat and fill always throw.
 * Transfer fans the value out to mapped rows, and compress reuses or resizes the chunk.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunkFloat;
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
public class ChunkSingleFloat extends AChunk<Float> implements IChunkFloat, IChunkSingleValue<Float> {
	/** The value returned by the class */
	protected final float value;

	/** Size of the chunk. */
	protected final int chunkSize;

	/**
	 * Constructs.
	 *
	 * @param chunkSize The size of the chunk
	 * @param value The value returned by the chunk
	 */
	public ChunkSingleFloat(final int chunkSize, float value) {
		this.value = value;
		this.chunkSize = chunkSize;
	}


	@Override
	public Float getValue() {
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
		// Total 16 + 4 + 4 = 24 bytes, as a float takes four bytes.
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
	public Float read(final int position) {
		return this.value;
	}


	@Override
	public float readFloat(final int position) {
		return this.value;
	}


	@Override
	public double readDouble(int loc) {
		// Float to double widening is exact, so this returns the same number as readFloat.
		return this.value;
	}


	@Override
	public boolean isDead() {
		return false;
	}


	@Override
	public boolean equals(int loc, float value) {
		return this.value == value;
	}


	@Override
	public void write(int position, Object value) {
		// Boxing makes this accept only a Float equal under Float.equals; a Double holding the
		// same number does not match.
		if (!Objects.equals(this.value, value)) {
			throw new UnsupportedOperationException("Intended to write the value " + value + " in a "
					+ getClass().getSimpleName() + ", but this class only supports writing the value " + this.value);
		}
	}


	@Override
	public void writeInt(int position, int value) {
		// Int to float conversion can round: above 2^24, 16777217 becomes 16777216f, so writing
		// 16777217 to a chunk holding 16777216f passes.
		writeFloat(position, value);
	}


	@Override
	public void writeLong(int position, long value) {
		writeFloat(position, value);
	}


	@Override
	public void writeFloat(int position, float value) {
		if (this.value != value) {
			throw new UnsupportedOperationException("Intended to write the value " + value + " in a "
					+ getClass().getSimpleName() + ", but this class only supports writing the value " + this.value);
		}
	}


	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		final float value = this.value;

		for (int i = 0; i < numRows; i++) {
			// Only the odd entries, the destination rows, are read; the even entries are not
			// needed because every row holds the same value.
			final int to = rowsMapping[(i << 1) + 1];
			destination.writeFloat(to, destinationColumn, value);
		}
	}

	@Override
	public void reset() {}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}


	@Override
	public IChunkFloat compress(IRowMapping mapping, final int[] arrayMapping, final int newChunkSize, IChunkFactory<Float> defaultChunkCreator) {
		// Contents are the same under any mapping, so only a non-identity mapping costs a new
		// instance, sized newChunkSize.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		} else {
			return new ChunkSingleFloat(newChunkSize, this.value);
		}
	}


	@Override
	public boolean matches(Object value) {
		// as this chunk is float, we ensure that only a float can match
		return value != null && ((Float) value) == this.value;
	}

	@Override
	public String toString() {
		return getClass().getName() + "(value=" + value + ")";
	}

	@Override
	public void addFloat(int loc, float value) {
		// Accumulating is refused outright, even for an increment that would leave the value as it
		// is.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}


	@Override
	public void fill(float value) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}
}
