/*
 * Stores a fixed number of doubles in one block of native memory, which the base constructor
 * allocates and zero-fills. Each position maps to an address eight bytes apart, and every read and
 * write goes straight to that address through Unsafe. The chunk cannot hold nulls, so every
 * position reports a value.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.store.IChunkFactory;

/**
 * Chunk of doubles stored in native memory, 8 bytes per value.
 */
public class DirectChunkDouble extends ADirectChunk<Double> implements IChunkDouble {

	private static final long serialVersionUID = 1L;

	/** Number of values */
	protected final int chunkSize;

	/**
	 * Creates a chunk of zeros.
	 *
	 * @param chunkSize the number of values
	 * @param allocator the allocator of the native memory
	 */
	public DirectChunkDouble(final int chunkSize, final INativeMemoryAllocator allocator) {
		// The block size is computed in int arithmetic; for example, 1024 values take 8192 bytes,
		// and every value starts as 0.0.
		super(chunkSize * Double.BYTES, (byte) 0, allocator);
		this.chunkSize = chunkSize;
	}

	/**
	 * @param position a position
	 * @return the address of the value at this position
	 */
	protected long addressOf(final int position) {
		assert 0 <= position && position < this.chunkSize : position + " out of " + this.chunkSize;
		// Shifting by 3 multiplies by 8, and the long cast comes first so a large position cannot
		// overflow an int; for example, position 5 lies 40 bytes past the start.
		return this.address + ((long) position << 3);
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
		return readDouble(position);
	}

	@Override
	public double readDouble(final int position) {
		return UNSAFE.getDouble(addressOf(position));
	}

	@Override
	public void write(final int position, final Object value) {
		// Any Number is accepted and widened, so an Integer 3 is stored as 3.0; a null value
		// throws, since this chunk cannot mark nulls.
		writeDouble(position, ((Number) value).doubleValue());
	}

	@Override
	public void writeDouble(final int position, final double value) {
		UNSAFE.putDouble(addressOf(position), value);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		writeDouble(position, readDouble(position) + addedValue);
	}

	@Override
	public boolean equals(final int position, final double value) {
		// Primitive == is used, so a stored NaN never matches, and 0.0 matches -0.0.
		return readDouble(position) == value;
	}

	@Override
	public void fill(final double value) {
		for (int i = 0; i < this.chunkSize; i++) {
			writeDouble(i, value);
		}
	}

	@Override
	public IChunk<Double> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Double> defaultChunkCreator) {
		// Under the identity mapping, every row keeps its position, so the chunk is returned
		// without copying.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// The int field adds 4 bytes to the base estimate, giving 36.
		return super.getOnHeapMemoryUsed() + Integer.BYTES;
	}

}
