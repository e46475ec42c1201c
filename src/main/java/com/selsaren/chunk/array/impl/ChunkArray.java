package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.IArray;
import com.selsaren.chunk.IChunk;
import com.selsaren.column.IColumnarTable;

import java.util.Arrays;
import java.util.List;

/**
 * A table whose columns are chunks, each named.
 */
public class ChunkArray implements IColumnarTable {

	/** The columns */
	protected final IChunk<?>[] chunks;

	/** The names of the columns */
	protected final String[] names;

	/**
	 * Constructor.
	 *
	 * @param chunks the columns
	 * @param names the names of the columns, in the same order
	 */
	public ChunkArray(final IChunk<?>[] chunks, final String[] names) {
		if (chunks.length != names.length) {
			throw new IllegalArgumentException(
					"Got " + chunks.length + " columns for " + names.length + " names: " + Arrays.toString(names));
		}
		this.chunks = chunks;
		this.names = names;
	}

	/**
	 * @param chunk a chunk
	 * @param name the name of its column
	 * @return the table of this single column
	 */
	public static ChunkArray singleColumn(final IChunk<?> chunk, final String name) {
		return new ChunkArray(new IChunk<?>[] { chunk }, new String[] { name });
	}

	@Override
	public List<String> getColumnNames() {
		return Arrays.asList(this.names);
	}

	@Override
	public int getColumnIndex(final String columnName) {
		for (int i = 0; i < this.names.length; i++) {
			if (this.names[i].equals(columnName)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public IArray getColumn(final int columnIndex) {
		return this.chunks[columnIndex];
	}

	@Override
	public boolean isNull(final int row, final int column) {
		return this.chunks[column].isNull(row);
	}

	@Override
	public Object read(final int row, final int column) {
		return this.chunks[column].read(row);
	}

	@Override
	public boolean readBoolean(final int row, final int column) {
		return this.chunks[column].readBoolean(row);
	}

	@Override
	public int readInt(final int row, final int column) {
		return this.chunks[column].readInt(row);
	}

	@Override
	public long readLong(final int row, final int column) {
		return this.chunks[column].readLong(row);
	}

	@Override
	public double readDouble(final int row, final int column) {
		return this.chunks[column].readDouble(row);
	}

	@Override
	public float readFloat(final int row, final int column) {
		return this.chunks[column].readFloat(row);
	}

}
