package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.store.IChunkFactory;

/**
 * Chunk of booleans stored in native memory, 1 byte per value.
 */
public class DirectChunkBoolean extends ADirectChunk<Boolean> implements IChunkBoolean {

	private static final long serialVersionUID = 1L;

	/** Number of values */
	protected final int chunkSize;

	/**
	 * Creates a chunk of zeros.
	 *
	 * @param chunkSize the number of values
	 * @param allocator the allocator of the native memory
	 */
	public DirectChunkBoolean(final int chunkSize, final INativeMemoryAllocator allocator) {
		super(chunkSize * 1, (byte) 0, allocator);
		this.chunkSize = chunkSize;
	}

	/**
	 * @param position a position
	 * @return the address of the value at this position
	 */
	protected long addressOf(final int position) {
		assert 0 <= position && position < this.chunkSize : position + " out of " + this.chunkSize;
		return this.address + ((long) position << 0);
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
		return UNSAFE.getByte(addressOf(position)) != 0;
	}

	@Override
	public void write(final int position, final Object value) {
		writeBoolean(position, (Boolean) value);
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		UNSAFE.putByte(addressOf(position), value ? (byte) 1 : (byte) 0);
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
	public IChunk<Boolean> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Boolean> defaultChunkCreator) {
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
