package com.selsaren.store.record.impl;

import com.ixdaro.table.ITableCursor;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.store.IRecordSet;
import com.selsaren.store.record.IRecordFormat;

/**
 * A reader of the rows of a chunk set that also reads the version of each row in a version chunk.
 */
public class VersionedChunkRecordReader extends ChunkRecordReader implements IRecordSet.IVersionedRecordSetReader {

	/** The versions of the rows */
	protected final IChunkLong versionChunk;

	/** The row the reader is on */
	protected int row;

	/**
	 * Constructor.
	 *
	 * @param recordFormat the format of the records
	 * @param cursor the cursor on the rows of the chunk set
	 * @param versionChunk the versions of the rows
	 */
	public VersionedChunkRecordReader(final IRecordFormat recordFormat, final ITableCursor cursor, final IChunkLong versionChunk) {
		super(recordFormat, cursor);
		this.versionChunk = versionChunk;
	}

	@Override
	public void setRow(final int row) {
		super.setRow(row);
		this.row = row;
	}

	@Override
	public long getVersion() {
		return this.versionChunk.readLong(this.row);
	}

}
