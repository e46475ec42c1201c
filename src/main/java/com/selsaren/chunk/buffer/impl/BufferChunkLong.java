/*
 * Stores longs eight bytes each in a ByteBuffer from the given allocator, value i at byte offset i
 * * 8, using absolute reads and writes. Widened reads, fill, addLong and equals are built on
 * readLong and writeLong, and no position is ever null. destroy returns a deallocator for the
 * buffer. The memory methods place the buffer's bytes off heap or on heap according to whether it
 * is direct.
 */
package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.store.IChunkFactory;

import java.nio.ByteBuffer;

/**
 * Chunk of longs stored in a buffer, 8 bytes per value.
 */
public class BufferChunkLong extends AChunk<Long> implements IChunkLong {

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
	public BufferChunkLong(final int chunkSize, final IBufferAllocator bufferAllocator) {
		this.chunkSize = chunkSize;
		// The byte size is int arithmetic, so chunkSize must stay at most Integer.MAX_VALUE / 8
		// for it to stay positive.
		this.buffer = bufferAllocator.allocate(chunkSize * 8);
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
		return readLong(position);
	}

	@Override
	public long readLong(final int position) {
		// The byte offset is the position times 8, so position 3 reads bytes 24 to 31.
		return this.buffer.getLong(position * 8);
	}

	@Override
	public float readFloat(final int position) {
		// Widening to float keeps only 24 significant bits, so 16777217 reads back as 16777216.0.
		return readLong(position);
	}

	@Override
	public double readDouble(final int position) {
		// Widening to double keeps 53 significant bits, so 2^53 + 1 reads back as 2^53.
		return readLong(position);
	}

	@Override
	public void write(final int position, final Object value) {
		// longValue truncates, so 3.9 is stored as 3, and a null or non-Number value throws.
		writeLong(position, ((Number) value).longValue());
	}

	@Override
	public void writeLong(final int position, final long value) {
		this.buffer.putLong(position * 8, value);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		// A read followed by a write with nothing making the pair atomic. An overflow wraps, so
		// adding 1 to Long.MAX_VALUE stores Long.MIN_VALUE.
		writeLong(position, readLong(position) + addedValue);
	}

	@Override
	public boolean equals(final int position, final long value) {
		return readLong(position) == value;
	}

	@Override
	public void fill(final long value) {
		for (int i = 0; i < this.chunkSize; i++) {
			writeLong(i, value);
		}
	}

	@Override
	public void reset() {
		for (int i = 0; i < this.buffer.capacity(); i++) {
			// Zeroes every byte of the buffer, so each value reads back as 0.
			this.buffer.put(i, (byte) 0);
		}
	}

	@Override
	public Runnable destroy() {
		return new BufferChunkAllocator.BufferDeallocator(this.buffer);
	}

	@Override
	public IChunk<Long> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Long> defaultChunkCreator) {
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// A direct buffer of 1000 values reports 8000 bytes here and 24 on heap.
		return this.buffer.isDirect() ? this.buffer.capacity() : 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 3L * Long.BYTES + (this.buffer.isDirect() ? 0L : this.buffer.capacity());
	}

}
