package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.store.IChunkFactory;

/**
 * Chunk of longs stored in native memory that can also hold nulls, flagged in a separate block.
 */
public class DirectChunkLongNullable extends ADirectChunkNullable<Long> implements IChunkLong {

	private static final long serialVersionUID = 1L;

	/** The values, typed */
	protected final DirectChunkLong values;

	/**
	 * Creates a chunk of nulls.
	 *
	 * @param chunkSize the number of values
	 * @param allocator the allocator of the native memory
	 */
	public DirectChunkLongNullable(final int chunkSize, final INativeMemoryAllocator allocator) {
		this(new DirectChunkLong(chunkSize, allocator), chunkSize, allocator);
	}

	/**
	 * Constructor.
	 *
	 * @param values the chunk of the values
	 * @param chunkSize the number of values
	 * @param allocator the allocator of the null flags
	 */
	protected DirectChunkLongNullable(final DirectChunkLong values, final int chunkSize, final INativeMemoryAllocator allocator) {
		super(values, chunkSize, allocator);
		this.values = values;
	}

	@Override
	public Long read(final int position) {
		return isNull(position) ? null : this.values.read(position);
	}

	@Override
	public long readLong(final int position) {
		return this.values.readLong(position);
	}

	@Override
	public float readFloat(final int position) {
		return this.values.readFloat(position);
	}

	@Override
	public double readDouble(final int position) {
		return this.values.readDouble(position);
	}

	@Override
	public void write(final int position, final Object value) {
		if (value == null) {
			markNull(position);
		} else {
			writeLong(position, ((Number) value).longValue());
		}
	}

	@Override
	public void writeLong(final int position, final long value) {
		this.values.writeLong(position, value);
		markNotNull(position);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		// A null value counts as zero.
		writeLong(position, isNull(position) ? addedValue : readLong(position) + addedValue);
	}

	@Override
	public boolean equals(final int position, final long value) {
		return !isNull(position) && this.values.equals(position, value);
	}

	@Override
	public void fill(final long value) {
		for (int i = 0; i < capacity(); i++) {
			writeLong(i, value);
		}
	}

	@Override
	public IChunk<Long> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Long> defaultChunkCreator) {
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

}
