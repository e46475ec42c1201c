package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.store.IChunkFactory;

/**
 * Chunk of ints stored in native memory that can also hold nulls, flagged in a separate block.
 */
public class DirectChunkIntegerNullable extends ADirectChunkNullable<Integer> implements IChunkInteger {

	private static final long serialVersionUID = 1L;

	/** The values, typed */
	protected final DirectChunkInteger values;

	/**
	 * Creates a chunk of nulls.
	 *
	 * @param chunkSize the number of values
	 * @param allocator the allocator of the native memory
	 */
	public DirectChunkIntegerNullable(final int chunkSize, final INativeMemoryAllocator allocator) {
		this(new DirectChunkInteger(chunkSize, allocator), chunkSize, allocator);
	}

	/**
	 * Constructor.
	 *
	 * @param values the chunk of the values
	 * @param chunkSize the number of values
	 * @param allocator the allocator of the null flags
	 */
	protected DirectChunkIntegerNullable(final DirectChunkInteger values, final int chunkSize, final INativeMemoryAllocator allocator) {
		super(values, chunkSize, allocator);
		this.values = values;
	}

	@Override
	public Integer read(final int position) {
		return isNull(position) ? null : this.values.read(position);
	}

	@Override
	public int readInt(final int position) {
		return this.values.readInt(position);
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
			writeInt(position, (Integer) value);
		}
	}

	@Override
	public void writeInt(final int position, final int value) {
		this.values.writeInt(position, value);
		markNotNull(position);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		// A null value counts as zero.
		writeInt(position, isNull(position) ? addedValue : readInt(position) + addedValue);
	}

	@Override
	public boolean equals(final int position, final int value) {
		return !isNull(position) && this.values.equals(position, value);
	}

	@Override
	public void fill(final int value) {
		for (int i = 0; i < capacity(); i++) {
			writeInt(i, value);
		}
	}

	@Override
	public IChunk<Integer> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Integer> defaultChunkCreator) {
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

}
