package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.store.IChunkFactory;

/**
 * Chunk of floats stored in native memory that can also hold nulls, flagged in a separate block.
 */
public class DirectChunkFloatNullable extends ADirectChunkNullable<Float> implements IChunkFloat {

	private static final long serialVersionUID = 1L;

	/** The values, typed */
	protected final DirectChunkFloat values;

	/**
	 * Creates a chunk of nulls.
	 *
	 * @param chunkSize the number of values
	 * @param allocator the allocator of the native memory
	 */
	public DirectChunkFloatNullable(final int chunkSize, final INativeMemoryAllocator allocator) {
		this(new DirectChunkFloat(chunkSize, allocator), chunkSize, allocator);
	}

	/**
	 * Constructor.
	 *
	 * @param values the chunk of the values
	 * @param chunkSize the number of values
	 * @param allocator the allocator of the null flags
	 */
	protected DirectChunkFloatNullable(final DirectChunkFloat values, final int chunkSize, final INativeMemoryAllocator allocator) {
		super(values, chunkSize, allocator);
		this.values = values;
	}

	@Override
	public Float read(final int position) {
		return isNull(position) ? null : this.values.read(position);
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
			writeFloat(position, ((Number) value).floatValue());
		}
	}

	@Override
	public void writeFloat(final int position, final float value) {
		this.values.writeFloat(position, value);
		markNotNull(position);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		// A null value counts as zero.
		writeFloat(position, isNull(position) ? addedValue : readFloat(position) + addedValue);
	}

	@Override
	public boolean equals(final int position, final float value) {
		return !isNull(position) && this.values.equals(position, value);
	}

	@Override
	public void fill(final float value) {
		for (int i = 0; i < capacity(); i++) {
			writeFloat(i, value);
		}
	}

	@Override
	public IChunk<Float> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Float> defaultChunkCreator) {
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

}
