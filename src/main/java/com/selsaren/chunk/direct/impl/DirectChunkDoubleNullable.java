package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.store.IChunkFactory;

/**
 * Chunk of doubles stored in native memory that can also hold nulls, flagged in a separate block.
 */
public class DirectChunkDoubleNullable extends ADirectChunkNullable<Double> implements IChunkDouble {

	private static final long serialVersionUID = 1L;

	/** The values, typed */
	protected final DirectChunkDouble values;

	/**
	 * Creates a chunk of nulls.
	 *
	 * @param chunkSize the number of values
	 * @param allocator the allocator of the native memory
	 */
	public DirectChunkDoubleNullable(final int chunkSize, final INativeMemoryAllocator allocator) {
		this(new DirectChunkDouble(chunkSize, allocator), chunkSize, allocator);
	}

	/**
	 * Constructor.
	 *
	 * @param values the chunk of the values
	 * @param chunkSize the number of values
	 * @param allocator the allocator of the null flags
	 */
	protected DirectChunkDoubleNullable(final DirectChunkDouble values, final int chunkSize, final INativeMemoryAllocator allocator) {
		super(values, chunkSize, allocator);
		this.values = values;
	}

	@Override
	public Double read(final int position) {
		return isNull(position) ? null : this.values.read(position);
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
			writeDouble(position, ((Number) value).doubleValue());
		}
	}

	@Override
	public void writeDouble(final int position, final double value) {
		this.values.writeDouble(position, value);
		markNotNull(position);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		// A null value counts as zero.
		writeDouble(position, isNull(position) ? addedValue : readDouble(position) + addedValue);
	}

	@Override
	public boolean equals(final int position, final double value) {
		return !isNull(position) && this.values.equals(position, value);
	}

	@Override
	public void fill(final double value) {
		for (int i = 0; i < capacity(); i++) {
			writeDouble(i, value);
		}
	}

	@Override
	public IChunk<Double> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Double> defaultChunkCreator) {
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

}
