/*
 * Stores booleans one byte each in a ByteBuffer from the given allocator, value i at byte i. It
 * uses absolute get and put, which leave the buffer's position unchanged. No position is ever
 * null. destroy hands back a deallocator for the buffer for the caller to run. The buffer's bytes
 * are reported off heap or on heap depending on whether it is direct.
 */
package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.store.IChunkFactory;

import java.nio.ByteBuffer;

/**
 * Chunk of booleans stored in a buffer, 1 byte per value.
 */
public class BufferChunkBoolean extends AChunk<Boolean> implements IChunkBoolean {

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
	public BufferChunkBoolean(final int chunkSize, final IBufferAllocator bufferAllocator) {
		this.chunkSize = chunkSize;
		this.buffer = bufferAllocator.allocate(chunkSize * 1);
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
	public Boolean read(final int position) {
		return readBoolean(position);
	}

	@Override
	public boolean readBoolean(final int position) {
		// Any nonzero byte reads as true, while writeBoolean only ever stores 1 or 0.
		return this.buffer.get(position) != 0;
	}

	@Override
	public void write(final int position, final Object value) {
		// The cast and unboxing make a null or non-Boolean value throw.
		writeBoolean(position, (Boolean) value);
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		this.buffer.put(position, value ? (byte) 1 : (byte) 0);
	}

	@Override
	public boolean equals(final int position, final boolean value) {
		return readBoolean(position) == value;
	}

	@Override
	public void fill(final boolean value) {
		for (int i = 0; i < this.chunkSize; i++) {
			writeBoolean(i, value);
		}
	}

	@Override
	public void reset() {
		// Zeroes every byte of the buffer, so each value reads back as false.
		for (int i = 0; i < this.buffer.capacity(); i++) {
			this.buffer.put(i, (byte) 0);
		}
	}

	@Override
	public Runnable destroy() {
		return new BufferChunkAllocator.BufferDeallocator(this.buffer);
	}

	@Override
	public IChunk<Boolean> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Boolean> defaultChunkCreator) {
		// Under the identity mapping no row moves, so this same chunk is kept.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Exactly one of the two memory methods counts the buffer's bytes. For example, a direct
		// buffer of 1000 values reports 1000 bytes off heap and 24 on heap.
		return this.buffer.isDirect() ? this.buffer.capacity() : 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 3L * Long.BYTES + (this.buffer.isDirect() ? 0L : this.buffer.capacity());
	}

}
