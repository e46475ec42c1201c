/*
 * Base for off-heap int chunks that hold chunkSize elements in a block of sizeInBytes bytes.
 * Subclasses supply readInt and writeInt, and the shared operations here are built on those two
 * calls.
 */
package com.selsaren.chunk.direct.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.store.IChunkFactory;

public abstract class ADirectChunkPrimitiveInteger extends ADirectChunk<Integer> implements IChunkPrimitiveInteger {

	/** Number of elements */
	protected final int chunkSize;

	protected ADirectChunkPrimitiveInteger(int chunkSize, int sizeInBytes, INativeMemoryAllocator allocator) {
		this(chunkSize, sizeInBytes, (byte) 0, allocator);
	}

	protected ADirectChunkPrimitiveInteger(int chunkSize, int sizeInBytes, byte initialValue, INativeMemoryAllocator allocator) {
		super(sizeInBytes, initialValue, allocator);
		this.chunkSize = chunkSize;
	}

	@Override
	public int capacity() {
		return this.chunkSize;
	}

	@Override
	public void addInt(int position, int addedValue) {
		// This is a plain read followed by a write, so the sum wraps on int overflow.
		int before = readInt(position);
		writeInt(position, before + addedValue);
	}
	
	@Override
	public void fill(int value) {
		// 0 and -1 have all four bytes equal (0x00 or 0xFF), so a byte-wise initialize sets every
		// int in one pass; any other value is written element by element.
		if (value != 0 && value != -1) {
			final int capacity = capacity();
			for (int i = 0; i < capacity; i++) {
				writeInt(i, value);
			}
		} else {
			initialize((byte) value);
		}
	}

	@Override
	public boolean equals(int position, int value) {
		return readInt(position) == value;
	}

	@Override
	public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping, final int numRows) {
		// rowsMapping holds interleaved (from, to) pairs, so it needs at least 2 * numRows
		// entries; with {3, 0, 5, 1} and numRows 2, row 3 goes to destination row 0 and row 5 to
		// row 1.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeInt(to, destinationColumn, readInt(from));
		}
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return super.getOnHeapMemoryUsed() + Integer.BYTES;
	}

	@Override
	public IChunk<Integer> compress(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<Integer> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkInteger(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}
}
