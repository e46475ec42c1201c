package com.selsaren.chunk.impl;

import com.selsaren.chunk.IArray;
import com.selsaren.chunk.ITable;

/**
 * A column of a table, read as an array: position {@code p} of the array is row {@code p} of the column.
 */
public class TableColumn implements IArray {

	/** The table */
	protected final ITable table;

	/** The index of the column in the table */
	protected final int column;

	/**
	 * Constructor.
	 *
	 * @param table the table
	 * @param column the index of the column in the table
	 */
	public TableColumn(final ITable table, final int column) {
		this.table = table;
		this.column = column;
	}

	@Override
	public boolean isNull(final int position) {
		return this.table.isNull(position, this.column);
	}

	@Override
	public Object read(final int position) {
		return this.table.read(position, this.column);
	}

	@Override
	public boolean readBoolean(final int position) {
		return this.table.readBoolean(position, this.column);
	}

	@Override
	public int readInt(final int position) {
		return this.table.readInt(position, this.column);
	}

	@Override
	public long readLong(final int position) {
		return this.table.readLong(position, this.column);
	}

	@Override
	public double readDouble(final int position) {
		return this.table.readDouble(position, this.column);
	}

	@Override
	public float readFloat(final int position) {
		return this.table.readFloat(position, this.column);
	}

}
