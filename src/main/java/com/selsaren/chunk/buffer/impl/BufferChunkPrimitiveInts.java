package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.store.IChunkFactory;

import java.nio.ByteBuffer;

/**
 * Chunk of ints stored in a buffer, 4 bytes per value.
 */
public class BufferChunkPrimitiveInts extends AChunk<Integer> implements IChunkPrimitiveInteger {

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
	public BufferChunkPrimitiveInts(final int chunkSize, final IBufferAllocator bufferAllocator) {
		this.chunkSize = chunkSize;
		this.buffer = bufferAllocator.allocate(chunkSize * 4);
	}

	/**
	 * Creates a chunk holding a value at every position.
	 *
	 * @param chunkSize the number of values
	 * @param bufferAllocator the allocator of the buffer
	 * @param defaultValue the value of every position
	 */
	public BufferChunkPrimitiveInts(final int chunkSize, final IBufferAllocator bufferAllocator, final int defaultValue) {
		this(chunkSize, bufferAllocator);
		if (defaultValue != 0) {
			fill(defaultValue);
		}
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
	public int getBoundary() {
		return Integer.MAX_VALUE;
	}

	@Override
	public Integer read(final int position) {
		return readInt(position);
	}

	@Override
	public int readInt(final int position) {
		return this.buffer.getInt(position * 4);
	}

	@Override
	public long readLong(final int position) {
		return readInt(position);
	}

	@Override
	public float readFloat(final int position) {
		return readInt(position);
	}

	@Override
	public double readDouble(final int position) {
		return readInt(position);
	}

	@Override
	public void write(final int position, final Object value) {
		writeInt(position, (Integer) value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		this.buffer.putInt(position * 4, value);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		writeInt(position, readInt(position) + addedValue);
	}

	@Override
	public boolean equals(final int position, final int value) {
		return readInt(position) == value;
	}

	@Override
	public void fill(final int value) {
		for (int i = 0; i < this.chunkSize; i++) {
			writeInt(i, value);
		}
	}

	@Override
	public void reset() {
		for (int i = 0; i < this.buffer.capacity(); i++) {
			this.buffer.put(i, (byte) 0);
		}
	}

	@Override
	public Runnable destroy() {
		return new BufferChunkAllocator.BufferDeallocator(this.buffer);
	}

	@Override
	public IChunk<Integer> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Integer> defaultChunkCreator) {
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return this.buffer.isDirect() ? this.buffer.capacity() : 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 3L * Long.BYTES + (this.buffer.isDirect() ? 0L : this.buffer.capacity());
	}

}
