/*
 * Presents an integer chunk as read-only, with every stored value shifted up by a fixed offset.
 * Reads add the offset to the stored int. Values coming in for searches and equality checks go the
 * other way through offset(int), which subtracts it, so comparisons run against the raw stored
 * ints. Every write path throws. compress rebuilds the wrapper around the compressed underlying
 * chunk, folding stacked offsets and single-value results into simpler chunks.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.store.IChunkFactory;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

/**
 * Wrapper of IChunkInteger shifting its values by an offset.
 *
 *
 * @see IChunk
 *
 */
public class ChunkOffsetInteger extends AChunkOffset<Integer,IChunkInteger> implements IChunkInteger {

	protected final int offset;

	/**
	 * Constructor.
	 *
	 * @param underlying the wrapped chunk
	 * @param offset the offset added to the underlying values
	 */
	public ChunkOffsetInteger(IChunkInteger underlying, int offset) {
		super(underlying);
		this.offset = offset;
	}

	@Override
	protected Integer offsetObject(Object value) {
		if(value == null) return null;
		// With offset 100, a search for 105 looks for the stored 5.
		return Integer.valueOf(offset((Integer) value));
	}

	@Override
	protected TIntSet offsetObjects(TIntSet values) {
		final TIntSet newSet = new TIntHashSet(values.size());
		values.forEach(value -> {
			newSet.add(offset(value));
			return true;
		});
		return newSet;
	}

	protected int offset(int value) {
		// Inverse of the read shift: reads add offset, this subtracts it.
		return value - offset;
	}

	@Override
	public Integer read(int position) {
		return Integer.valueOf(offset + underlying.read(position));
	}

	@Override
	public int readInt(int position) {
		return offset + underlying.readInt(position);
	}

	@Override
	public long readLong(int position) {
		return offset + underlying.readInt(position);
	}

	@Override
	public float readFloat(int position) {
		return offset + underlying.readInt(position);
	}

	@Override
	public double readDouble(int position) {
		return offset + underlying.readInt(position);
	}

	@Override
	public void write(int position, Object value) {
		throw new UnsupportedOperationException("This chunk is read only");
	}

	@Override
	public void writeInt(int position, int value) {
		throw new UnsupportedOperationException("This chunk is read only");
	}

	@Override
	public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping, final int numRows) {
		// rowsMapping holds numRows interleaved pairs of source and destination rows. With {4, 0,
		// 7, 1} and numRows 2, row 4 goes to row 0 and row 7 goes to row 1, each written with the
		// offset applied.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeInt(to, destinationColumn, readInt(from));
		}
	}

	@Override
	public boolean equals(int position, int b) {
		return underlying.equals(position, offset(b));
	}

	@Override
	public IChunk<Integer> compress(IRowMapping rowMapping, int[] newMinRows, int maxRow, IChunkFactory<Integer> defaultChunkCreator) {
		// With the identity mapping no row moves, so the chunk is returned as is.
		if(rowMapping == IdentityRowMapping.INSTANCE) {
			return this;
		} else {
			final IChunk<Integer> compressedUnderlying = this.underlying.compress(rowMapping, newMinRows, maxRow, defaultChunkCreator);

			if (compressedUnderlying instanceof SparseChunk) {
				IChunkInteger underlying = (IChunkInteger) ((SparseChunk<?, ?>) compressedUnderlying).getUnderlying();
				int offset = this.offset;
				// A compressed underlying chunk that is itself an offset wrapper is flattened. An
				// outer offset of 10 over an inner offset of 5 gives one wrapper of offset 15 over
				// the inner chunk, and the sparse mapping is rebuilt around it.
				if (underlying instanceof ChunkOffsetInteger) {
					ChunkOffsetInteger offsetUnderlying = (ChunkOffsetInteger) underlying;
					offset += offsetUnderlying.offset;
					underlying = offsetUnderlying.underlying;
				}
				return new SparseChunk<>(new ChunkOffsetInteger(underlying, offset), rowMapping);
			}

			if (compressedUnderlying instanceof ChunkSingleInteger) {
				// A single-value result absorbs the offset: a stored value of 3 with offset 100
				// becomes a single chunk holding 103 over maxRow rows.
				return new ChunkSingleInteger(maxRow, this.offset + ((ChunkSingleInteger) compressedUnderlying).value);
			}
			return new ChunkOffsetInteger((IChunkInteger)compressedUnderlying, this.offset);
		}
	}

	@Override
	public int getOrder() {
		return this.underlying.getOrder();
	}

    @Override
    public void fill(int value) {
        throw new UnsupportedOperationException("This chunk is read only");
    }
}
