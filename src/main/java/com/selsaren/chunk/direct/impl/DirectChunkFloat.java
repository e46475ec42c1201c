/*
 * Stores a fixed number of floats in one block of native memory, which the base constructor
 * allocates and zero-fills. Each position maps to an address four bytes apart, and every read and
 * write goes straight to that address through Unsafe. Reads as double widen the stored float. The
 * chunk cannot hold nulls.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.store.IChunkFactory;

/**
 * Chunk of floats stored in native memory, 4 bytes per value.
 */
public class DirectChunkFloat extends ADirectChunk<Float> implements IChunkFloat {

	private static final long serialVersionUID = 1L;

	/** Number of values */
	protected final int chunkSize;

	/**
	 * Creates a chunk of zeros.
	 *
	 * @param chunkSize the number of values
	 * @param allocator the allocator of the native memory
	 */
	public DirectChunkFloat(final int chunkSize, final INativeMemoryAllocator allocator) {
		// Four bytes per value; for example, 1000 values take 4000 bytes, all starting at 0.0f.
		super(chunkSize * Float.BYTES, (byte) 0, allocator);
		this.chunkSize = chunkSize;
	}

	/**
	 * @param position a position
	 * @return the address of the value at this position
	 */
	protected long addressOf(final int position) {
		assert 0 <= position && position < this.chunkSize : position + " out of " + this.chunkSize;
		// Shifting by 2 multiplies by 4 after the long cast, so position 10 lies 40 bytes past the
		// start without int overflow.
		return this.address + ((long) position << 2);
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
		return readFloat(position);
	}

	@Override
	public float readFloat(final int position) {
		return UNSAFE.getFloat(addressOf(position));
	}

	@Override
	public double readDouble(final int position) {
		// Widening a float to a double is exact, so no precision is lost.
		return readFloat(position);
	}

	@Override
	public void write(final int position, final Object value) {
		// A Double is narrowed to the nearest float, so 0.1 is stored as a slightly different
		// value; a null value throws.
		writeFloat(position, ((Number) value).floatValue());
	}

	@Override
	public void writeFloat(final int position, final float value) {
		UNSAFE.putFloat(addressOf(position), value);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		writeFloat(position, readFloat(position) + addedValue);
	}

	@Override
	public boolean equals(final int position, final float value) {
		// NaN never matches and 0.0f matches -0.0f, as with primitive ==.
		return readFloat(position) == value;
	}

	@Override
	public void fill(final float value) {
		for (int i = 0; i < this.chunkSize; i++) {
			writeFloat(i, value);
		}
	}

	@Override
	public IChunk<Float> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Float> defaultChunkCreator) {
		// The identity mapping keeps every row in place, so no copy is needed.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Counts the 4-byte int field on top of the base estimate.
		return super.getOnHeapMemoryUsed() + Integer.BYTES;
	}

}
