package com.selsaren.store.impl;

import com.ixdaro.table.ITableCursor;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IRowMapping;

/**
 * A cursor over the rows of a chunk set: once moved to a row, the position given to the read methods
 * is the index of a column.
 * The rows are translated to physical rows of the chunks with a {@link IRowMapping}.
 */
public class ChunkSetCursor implements ITableCursor {

	/** The chunks of the chunk set, one per column */
	protected final IChunk<?>[] chunks;

	/** Translates the rows into physical rows of the chunks */
	protected final IRowMapping mapping;

	/** The physical row the cursor is on */
	protected int physicalRow = -1;

	/**
	 * Constructor.
	 *
	 * @param chunks the chunks of the chunk set, one per column
	 * @param mapping translates the rows into physical rows of the chunks
	 */
	public ChunkSetCursor(final IChunk<?>[] chunks, final IRowMapping mapping) {
		this.chunks = chunks;
		this.mapping = mapping;
	}

	@Override
	public void moveToRow(final int row) {
		this.physicalRow = this.mapping.get(row);
	}

	@Override
	public boolean isNull(final int column) {
		return this.chunks[column].isNull(this.physicalRow);
	}

	@Override
	public Object read(final int column) {
		return this.chunks[column].read(this.physicalRow);
	}

	@Override
	public boolean readBoolean(final int column) {
		return this.chunks[column].readBoolean(this.physicalRow);
	}

	@Override
	public int readInt(final int column) {
		return this.chunks[column].readInt(this.physicalRow);
	}

	@Override
	public long readLong(final int column) {
		return this.chunks[column].readLong(this.physicalRow);
	}

	@Override
	public float readFloat(final int column) {
		return this.chunks[column].readFloat(this.physicalRow);
	}

	@Override
	public double readDouble(final int column) {
		return this.chunks[column].readDouble(this.physicalRow);
	}

}
