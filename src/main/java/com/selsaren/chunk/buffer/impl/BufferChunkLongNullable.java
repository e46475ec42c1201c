package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.chunk.IArrayNullable;

import java.util.Arrays;

/**
 * BufferChunkLong that can also hold nulls, flagged in a bit set: a set bit marks a value, so every position
 * is null until written.
 */
public class BufferChunkLongNullable extends BufferChunkLong implements IArrayNullable {

	private static final long serialVersionUID = 1L;

	/** One bit per position, set when the position holds a value */
	protected final long[] notNull;

	/**
	 * Creates a chunk of nulls.
	 *
	 * @param chunkSize the number of values
	 * @param bufferAllocator the allocator of the buffer
	 */
	public BufferChunkLongNullable(final int chunkSize, final IBufferAllocator bufferAllocator) {
		super(chunkSize, bufferAllocator);
		this.notNull = new long[(chunkSize + 63) >>> 6];
	}

	@Override
	public boolean isNull(final int position) {
		return (this.notNull[position >>> 6] & (1L << position)) == 0L;
	}

	@Override
	public Long read(final int position) {
		return isNull(position) ? null : super.read(position);
	}

	@Override
	public void write(final int position, final Object value) {
		if (value == null) {
			this.notNull[position >>> 6] &= ~(1L << position);
		} else {
			super.write(position, value);
		}
	}

	@Override
	public void writeLong(final int position, final long value) {
		super.writeLong(position, value);
		this.notNull[position >>> 6] |= 1L << position;
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		// A null value counts as zero.
		writeLong(position, isNull(position) ? addedValue : readLong(position) + addedValue);
	}

	@Override
	public boolean equals(final int position, final long value) {
		return !isNull(position) && super.equals(position, value);
	}

	@Override
	public void reset() {
		super.reset();
		Arrays.fill(this.notNull, 0L);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return super.getOnHeapMemoryUsed() + (long) this.notNull.length * Long.BYTES;
	}

}
