package com.ixdaro.column.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;

/**
 * A column which does not allocate its chunks until a value is written in them. The chunks never written
 * read as empty.
 *
 * @param <K> the type of the values
 */
public class LazyChunkedColumn<K> extends ChunkedColumn<K> {

	/**
	 * Needed to be serializable.
	 */
	public LazyChunkedColumn() {
		super();
	}

	/**
	 * Creates a column of objects.
	 *
	 * @param chunkSize the size of the chunks, a power of 2
	 * @param isTransient whether the column is transient
	 * @param allocationSettings settings of the vectors, when the values are vectors
	 */
	public LazyChunkedColumn(final int chunkSize, final boolean isTransient, final IAllocationSettings allocationSettings) {
		super(chunkSize, isTransient, allocationSettings);
	}

	/**
	 * Constructor.
	 *
	 * @param dataType the data type of the values
	 * @param chunkSize the size of the chunks, a power of 2
	 * @param isTransient whether the column is transient
	 * @param allocationSettings settings of the vectors, when the values are vectors
	 */
	public LazyChunkedColumn(final int dataType, final int chunkSize, final boolean isTransient,
			final IAllocationSettings allocationSettings) {
		super(dataType, chunkSize, isTransient, allocationSettings);
	}

	/**
	 * No chunk is allocated up front.
	 */
	@Override
	protected IChunk<K> allocateChunk() {
		return null;
	}

	@Override
	protected IChunk<K> getReadableChunk(final int chunkId) {
		final IChunk<K>[] chunks = this.chunks;
		final IChunk<K> chunk = chunkId < chunks.length ? chunks[chunkId] : null;
		return chunk != null ? chunk : EmptyChunk.getSingleton();
	}

	@Override
	protected IChunk<K> getWritableChunk(final int chunkId) {
		IChunk<K> chunk = this.chunks[chunkId];
		if (chunk == null) {
			chunk = getOrCreateChunkFactory().createChunk(getChunkSize());
			this.chunks[chunkId] = chunk;
		}
		return chunk;
	}

}
