/*
 * Boolean column built on chunks: the base class splits each row into a chunk index and an offset,
 * and this class supplies boolean chunks from the allocator picked by the transient flag.
 */
package com.selsaren.column.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.BooleanArrayCursor;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.impl.Chunks;

public class ColumnBoolean extends AChunkedColumn<Boolean, IChunkBoolean> {

	/**
	 * Shared zero-length start array; growth builds a fresh array, so nothing is ever stored into
	 * this one.
	 */
	protected static final IChunkBoolean[] EMPTY_CHUNKS = new IChunkBoolean[0];


	public ColumnBoolean() {
		// Nop
	}

	public ColumnBoolean(int chunkSize, boolean isTransient) {
		super(chunkSize, isTransient);
	}

	@Override
	protected IChunkBoolean allocateChunk() {
		return Chunks.allocator(isTransient).allocateChunkBoolean(getChunkSize());
	}

	@Override
	protected IChunkBoolean[] createChunkArray(int numberOfChunks) {
		return new IChunkBoolean[numberOfChunks];
	}

	@Override
	protected IChunkBoolean[] getEmptyChunkArray() {
		return EMPTY_CHUNKS;
	}

	@Override
	public IArrayCursor createArrayCursor() {
		return new BooleanArrayCursor(this);
	}
}
