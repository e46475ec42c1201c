package com.selsaren.column.impl;

import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkPositiveInteger;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.column.IColumnInteger;

/**
 * The chunk array is typed IChunkInteger so that markReadOnly can store plain internal chunks. New
 * chunks are always positive-integer chunks with default 0.
 */
public class ColumnPositiveInteger extends AChunkedColumn<Integer, IChunkInteger> implements IColumnInteger {

	protected static final IChunkPositiveInteger[] EMPTY_CHUNKS = new IChunkPositiveInteger[0];

	public ColumnPositiveInteger() {
		super();
	}

	public ColumnPositiveInteger(int chunkSize, boolean isTransient) {
		super(chunkSize, isTransient);
	}

	@Override
	protected IChunkInteger allocateChunk() {
		return Chunks.allocator(isTransient).allocateChunkPositiveInteger(getChunkSize(), 0);
	}

	@Override
	protected IChunkInteger[] createChunkArray(int numberOfSlices) {
		return new IChunkInteger[numberOfSlices];
	}

	@Override
	protected IChunkInteger[] getEmptyChunkArray() {
		return EMPTY_CHUNKS;
	}

	/**
	 * Mark the {@link IChunkInteger} at the provided index as read-only by replacing it with its internal chunk.
	 *
	 * @param chunkId index of the chunk
	 */
	public void markReadOnly(int chunkId) {
		// Only works while the slot still holds an IChunkPositiveInteger; otherwise the cast
		// throws ClassCastException.
		this.chunks[chunkId] = ((IChunkPositiveInteger) this.chunks[chunkId]).getInternalChunk();
	}
}
