/*
 * Presents a dense ChunkComposite through a row mapping: each public row is first translated with
 * the mapping, and reading, copying, cursor moves and column counts are then delegated to the
 * dense chunk. compressCompositeChunk builds this view when a compressed column chunk came back
 * sparse, after unwrapping those chunks into the dense set.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IChunkComposite;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.column.IInternalCompositeColumnCursor;

public class ChunkCompositeSparse extends SparseChunk<IArrayReader, ChunkComposite> implements IChunkComposite {

	/** Serialization UID */
	private static final long serialVersionUID = 50903L;

	/**
	 * Constructor.
	 *
	 * @param underlying
	 *            the underlying dense chunk
	 * @param mapping
	 *            the mapping from sparse row ids to underlying dense row ids
	 */
	public ChunkCompositeSparse(ChunkComposite underlying, IRowMapping mapping) {
		super(underlying, mapping);
	}

	@Override
	public IArrayReader read(int row) {
		final int underlyingRow = this.mapping.get(row);
		return this.underlying.read(underlyingRow);
	}

	@Override
	public Object[] readRow(int row) {
		final int underlyingRow = this.mapping.get(row);
		return this.underlying.readRow(underlyingRow);
	}

	@Override
	public void copy(int row, IArrayReader value) {
		final int underlyingRow = this.mapping.get(row);
		this.underlying.copy(underlyingRow, value);
	}

	@Override
	public void moveCursor(IInternalCompositeColumnCursor cursor, int row) {
		final int underlyingRow = this.mapping.get(row);
		// The cursor is moved over the dense chunk's ChunkSet, so it is given the translated row,
		// not the sparse one.
		cursor.move(this.underlying.chunkSet, underlyingRow);
	}

	@Override
	public ChunkComposite getUnderlying() {
		return this.underlying;
	}

	@Override
	public int getColumnCount() {
		return this.underlying.getColumnCount();
	}
}
