/*
 * Exposes an integer chunk as a read-only long chunk, each read adding a long offset to the stored
 * int, so long values are held as ints relative to a base. Incoming search values and equality
 * arguments are moved back by subtracting the offset. They are checked to fit in an int before
 * they reach the stored ints. Every write path throws. compress runs the int chunk through an
 * integer factory derived from the given long factory and rewraps the result, folding nested
 * offsets and single values.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

/**
 * Long chunk backed by an IChunkInteger, shifting its values by an offset.
 *
 *
 * @see IChunk
 *
 */
public class ChunkOffsetLong extends AChunkOffset<Long,IChunkInteger> implements IChunkLong {

	protected final long offset;

	/**
	 * Constructor.
	 *
	 * @param underlying the wrapped chunk
	 * @param offset the offset added to the underlying values
	 */
	public ChunkOffsetLong(IChunkInteger underlying, long offset) {
		super(underlying);
		this.offset = offset;
	}

	@Override
	public boolean equals(int position, long b) {
		// Subtracting first and checking that the difference fits in an int avoids a match caused
		// by truncation. With offset 0, b = 4294967296 gives a difference that is not an int, so
		// the result is false without reading the stored value.
		final long diff = b - offset;
		return diff == (int) diff && underlying.equals(position, (int) diff);
	}

	/**
	 * Maps a searched Long to the int stored underneath: with offset 1000, a search for 1005 looks
	 * for 5. Null passes through. A value out of the int range from the offset is passed on as
	 * is: a Long equals no stored Integer, so it matches nothing.
	 */
	@Override
	protected Object offsetObject(Object value) {
		if(value == null) return null;
		final long diff = (Long) value - offset;
		// With offset 1000, a search for 1005 looks for 5. Null passes through. A value whose
		// difference falls outside the int range is passed on as is: a Long equals no stored
		// Integer, so it matches nothing.
		return diff == (int) diff ? Integer.valueOf((int) diff) : value;
	}

	@Override
	protected TIntSet offsetObjects(TIntSet values) {
		final TIntSet newSet = new TIntHashSet(values.size());
		values.forEach(value -> {
			final long diff = value - offset;
			// Searched values whose difference falls outside the int range cannot be stored, so
			// they are dropped from the set rather than truncated.
			if (diff == (int) diff) newSet.add((int) diff);
			return true;
		});
		return newSet;
	}

	protected int offset(long value) {
		return (int)(value - offset);
	}

	@Override
	public Long read(int position) {
		return Long.valueOf(offset + underlying.read(position));
	}

	@Override
	public long readLong(int position) {
		// The int is widened to long before the addition, so offset 5000000000 plus a stored 7
		// reads 5000000007 without overflow.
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
	public void writeLong(int position, long value) {
		throw new UnsupportedOperationException("This chunk is read only");
	}

	@Override
	public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping, final int numRows) {
		// Same interleaved source and destination pairs as the other transfers; values are written
		// as longs with the offset applied.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeLong(to, destinationColumn, readLong(from));
		}
	}

	@Override
	public IChunk<Long> compress(IRowMapping rowMapping, int[] newMinRows, int maxRow, IChunkFactory<Long> defaultChunkCreator) {
		if(rowMapping == IdentityRowMapping.INSTANCE) {
			return this;
		} else {
			// The underlying chunk holds ints, so the long factory cannot be used directly. A
			// factory with the same allocator, transient mode and settings, but allocating integer
			// chunks, is built instead.
			final IChunkFactory<Integer> intChunkAllocator = new ChunkFactory<>(
					defaultChunkCreator.getChunkAllocator(),
					defaultChunkCreator.isTransient(),
					defaultChunkCreator.getAllocationSettings(),
					(a, s, c) -> a.allocateChunkInteger(c, false));

			final IChunk<Integer> compressedUnderlying = this.underlying.compress(rowMapping, newMinRows, maxRow, intChunkAllocator);

			if (compressedUnderlying instanceof SparseChunk) {
				IChunkInteger underlying = (IChunkInteger) ((SparseChunk<?, ?>) compressedUnderlying).getUnderlying();
				long offset = this.offset;
				// A nested integer offset wrapper is flattened by adding the offsets as longs: an
				// outer 1000 over an inner 5 becomes one long wrapper of offset 1005 over the
				// inner chunk.
				if (underlying instanceof ChunkOffsetInteger) {
					ChunkOffsetInteger offsetUnderlying = (ChunkOffsetInteger) underlying;
					offset += offsetUnderlying.offset;
					underlying = offsetUnderlying.underlying;
				}
				return new SparseChunk<>(new ChunkOffsetLong(underlying, offset), rowMapping);
			}

			if (compressedUnderlying instanceof ChunkSingleInteger) {
				// A single-int result becomes a single-long chunk: a stored 3 with offset 1000
				// gives 1003 for every row up to maxRow.
				return new ChunkSingleLong(maxRow, this.offset + ((ChunkSingleInteger) compressedUnderlying).value);
			}
			return new ChunkOffsetLong((IChunkInteger)compressedUnderlying, this.offset);
		}
	}

    @Override
    public void fill(long value) {
        throw new UnsupportedOperationException("This chunk is read only");
    }

    @Override
    public void addLong(int position, long addedValue) {
        throw new UnsupportedOperationException("This chunk is read only");
    }

    public int getOrder() {
		return this.underlying.getOrder();
	}
}
