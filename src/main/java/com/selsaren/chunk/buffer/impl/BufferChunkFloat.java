/*
 * Stores floats four bytes each in a ByteBuffer from the given allocator, value i at byte offset i
 * * 4, using absolute reads and writes. fill, addFloat, equals and readDouble are built on
 * readFloat and writeFloat, and no position is ever null. destroy returns a deallocator for the
 * buffer. The memory methods place the buffer's bytes off heap or on heap according to whether it
 * is direct.
 */
package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.store.IChunkFactory;

import java.nio.ByteBuffer;

/**
 * Chunk of floats stored in a buffer, 4 bytes per value.
 */
public class BufferChunkFloat extends AChunk<Float> implements IChunkFloat {

	private static final long serialVersionUID = 1L;

	/** Number of values */
	protected final int chunkSize;

	/** The buffer holding the values */
	protected final transient ByteBuffer buffer;

	/**
	 * Creates a chunk of zeros.
	 *
	 * @param chunkSize the number of values
	 * @param bufferAllocator the allocator of the buffer
	 */
	public BufferChunkFloat(final int chunkSize, final IBufferAllocator bufferAllocator) {
		this.chunkSize = chunkSize;
		// The byte size is int arithmetic, so chunkSize must stay at most Integer.MAX_VALUE / 4
		// for it to stay positive. For example, 1000 values take 4000 bytes.
		this.buffer = bufferAllocator.allocate(chunkSize * 4);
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
		// The byte offset is the position times 4, so position 3 reads bytes 12 to 15.
		return this.buffer.getFloat(position * 4);
	}

	@Override
	public double readDouble(final int position) {
		// Widening a float to double is exact, so no precision is lost here.
		return readFloat(position);
	}

	@Override
	public void write(final int position, final Object value) {
		// floatValue rounds a double to the nearest float, so 0.1 is stored as a slightly
		// different value. A null or non-Number value throws.
		writeFloat(position, ((Number) value).floatValue());
	}

	@Override
	public void writeFloat(final int position, final float value) {
		this.buffer.putFloat(position * 4, value);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		writeFloat(position, readFloat(position) + addedValue);
	}

	@Override
	public boolean equals(final int position, final float value) {
		// Compares with ==, so a stored NaN never matches and 0.0f matches -0.0f.
		return readFloat(position) == value;
	}

	@Override
	public void fill(final float value) {
		for (int i = 0; i < this.chunkSize; i++) {
			writeFloat(i, value);
		}
	}

	@Override
	public void reset() {
		for (int i = 0; i < this.buffer.capacity(); i++) {
			// All-zero bytes decode as 0.0f, so every value reads back as zero.
			this.buffer.put(i, (byte) 0);
		}
	}

	@Override
	public Runnable destroy() {
		return new BufferChunkAllocator.BufferDeallocator(this.buffer);
	}

	@Override
	public IChunk<Float> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Float> defaultChunkCreator) {
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// A direct buffer of 1000 values reports 4000 bytes here and 24 on heap.
		return this.buffer.isDirect() ? this.buffer.capacity() : 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 3L * Long.BYTES + (this.buffer.isDirect() ? 0L : this.buffer.capacity());
	}

}
