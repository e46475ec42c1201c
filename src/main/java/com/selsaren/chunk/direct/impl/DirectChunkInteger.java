package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IConcurrentChunkInteger;
import com.selsaren.chunk.INativeMemoryAllocator;

/**
 * Chunk of ints stored in native memory, 4 bytes per value. Its values can be accessed across threads
 * with volatile reads and writes, and compare-and-set.
 */
public class DirectChunkInteger extends ADirectChunkPrimitiveInteger implements IConcurrentChunkInteger {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a chunk of zeros.
	 *
	 * @param chunkSize the number of values
	 * @param allocator the allocator of the native memory
	 */
	public DirectChunkInteger(final int chunkSize, final INativeMemoryAllocator allocator) {
		super(chunkSize, chunkSize * Integer.BYTES, allocator);
	}

	/**
	 * Creates a chunk holding a value at every position.
	 *
	 * @param chunkSize the number of values
	 * @param initialValue the value of every position
	 * @param allocator the allocator of the native memory
	 */
	public DirectChunkInteger(final int chunkSize, final int initialValue, final INativeMemoryAllocator allocator) {
		super(chunkSize, chunkSize * Integer.BYTES, allocator);
		fill(initialValue);
	}

	/**
	 * @param position a position
	 * @return the address of the value at this position
	 */
	protected long addressOf(final int position) {
		assert 0 <= position && position < this.chunkSize : position + " out of " + this.chunkSize;
		return this.address + ((long) position << 2);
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
		return UNSAFE.getInt(addressOf(position));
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
		UNSAFE.putInt(addressOf(position), value);
	}

	@Override
	public void writeIntVolatile(final int offset, final int value) {
		UNSAFE.putIntVolatile(null, addressOf(offset), value);
	}

	@Override
	public int readIntVolatile(final int offset) {
		return UNSAFE.getIntVolatile(null, addressOf(offset));
	}

	@Override
	public boolean compareAndSet(final int offset, final int expected, final int update) {
		return UNSAFE.compareAndSwapInt(null, addressOf(offset), expected, update);
	}

}
