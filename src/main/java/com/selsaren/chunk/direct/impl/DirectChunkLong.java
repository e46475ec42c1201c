package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IConcurrentChunkLong;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.store.IChunkFactory;

/**
 * Chunk of longs stored in native memory, 8 bytes per value.
 */
public class DirectChunkLong extends ADirectChunk<Long> implements IConcurrentChunkLong {

	private static final long serialVersionUID = 1L;

	/** Number of values */
	protected final int chunkSize;

	/**
	 * Creates a chunk of zeros.
	 *
	 * @param chunkSize the number of values
	 * @param allocator the allocator of the native memory
	 */
	public DirectChunkLong(final int chunkSize, final INativeMemoryAllocator allocator) {
		super(chunkSize * Long.BYTES, (byte) 0, allocator);
		this.chunkSize = chunkSize;
	}

	/**
	 * Creates a chunk holding a value at every position.
	 *
	 * @param chunkSize the number of values
	 * @param initialValue the value of every position
	 * @param allocator the allocator of the native memory
	 */
	public DirectChunkLong(final int chunkSize, final long initialValue, final INativeMemoryAllocator allocator) {
		this(chunkSize, allocator);
		if (initialValue != 0) {
			fill(initialValue);
		}
	}

	/**
	 * @param position a position
	 * @return the address of the value at this position
	 */
	protected long addressOf(final int position) {
		assert 0 <= position && position < this.chunkSize : position + " out of " + this.chunkSize;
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
	public Long read(final int position) {
		return readLong(position);
	}

	@Override
	public long readLong(final int position) {
		return UNSAFE.getLong(addressOf(position));
	}

	@Override
	public float readFloat(final int position) {
		return readLong(position);
	}

	@Override
	public double readDouble(final int position) {
		return readLong(position);
	}

	@Override
	public void write(final int position, final Object value) {
		writeLong(position, ((Number) value).longValue());
	}

	@Override
	public void writeLong(final int position, final long value) {
		UNSAFE.putLong(addressOf(position), value);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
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
	public void writeLongVolatile(final int offset, final long value) {
		UNSAFE.putLongVolatile(null, addressOf(offset), value);
	}

	@Override
	public long readLongVolatile(final int offset) {
		return UNSAFE.getLongVolatile(null, addressOf(offset));
	}

	@Override
	public boolean compareAndSet(final int offset, final long expected, final long update) {
		return UNSAFE.compareAndSwapLong(null, addressOf(offset), expected, update);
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
	protected long getOnHeapMemoryUsed() {
		return super.getOnHeapMemoryUsed() + Integer.BYTES;
	}

}
