/*
 * Presents several tables as one by putting their column lists end to end, while rows keep the
 * same numbering. The constructor fills two parallel arrays that map each global column index to
 * its table and to its index in that table. Every read looks a column up in these arrays and
 * passes the row index unchanged to the owning table. The column layout is fixed once the
 * constructor has run.
 */
package com.ixdaro.column.impl;

import com.selsaren.chunk.IArray;
import com.selsaren.column.IColumnarTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A table made of the columns of several tables, side by side: the columns of the first table come first.
 */
public class MultiColumnarTableWrapper implements IColumnarTable {

	/** The tables */
	protected final IColumnarTable[] tables;

	/** The index in its table of each column */
	protected final int[] columnIndexes;

	/** The table of each column */
	protected final int[] tableIndexes;

	/** The names of the columns */
	protected final List<String> columnNames = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param tables the tables, whose rows are read together
	 */
	public MultiColumnarTableWrapper(final IColumnarTable... tables) {
		// The varargs array is stored as given.
		this.tables = tables;
		for (final IColumnarTable table : tables) {
			// Duplicate names across tables are kept, each in its own position.
			this.columnNames.addAll(table.getColumnNames());
		}
		this.columnIndexes = new int[this.columnNames.size()];
		this.tableIndexes = new int[this.columnNames.size()];
		int column = 0;
		for (int t = 0; t < tables.length; t++) {
			// With tables of 2 and 3 columns, global columns 0 to 4 map to (0,0), (0,1), (1,0),
			// (1,1) and (1,2), so column 3 reads column 1 of table 1.
			for (int c = 0; c < tables[t].getColumnNames().size(); c++, column++) {
				this.tableIndexes[column] = t;
				this.columnIndexes[column] = c;
			}
		}
	}

	@Override
	public List<String> getColumnNames() {
		return this.columnNames;
	}

	@Override
	public int getColumnIndex(final String columnName) {
		// An unknown name gives -1, and a duplicate name gives its first position.
		return this.columnNames.indexOf(columnName);
	}

	@Override
	public IArray getColumn(final int columnIndex) {
		// An index outside 0 to size minus 1 fails in the lookup arrays with
		// ArrayIndexOutOfBoundsException before any table is reached.
		return this.tables[this.tableIndexes[columnIndex]].getColumn(this.columnIndexes[columnIndex]);
	}

	@Override
	public boolean isNull(final int row, final int column) {
		// Only the column is translated; the row is passed as is.
		return this.tables[this.tableIndexes[column]].isNull(row, this.columnIndexes[column]);
	}

	@Override
	public Object read(final int row, final int column) {
		return this.tables[this.tableIndexes[column]].read(row, this.columnIndexes[column]);
	}

	@Override
	public boolean readBoolean(final int row, final int column) {
		// The owning table's typed read decides how the value is converted.
		return this.tables[this.tableIndexes[column]].readBoolean(row, this.columnIndexes[column]);
	}

	@Override
	public int readInt(final int row, final int column) {
		return this.tables[this.tableIndexes[column]].readInt(row, this.columnIndexes[column]);
	}

	@Override
	public long readLong(final int row, final int column) {
		return this.tables[this.tableIndexes[column]].readLong(row, this.columnIndexes[column]);
	}

	@Override
	public double readDouble(final int row, final int column) {
		return this.tables[this.tableIndexes[column]].readDouble(row, this.columnIndexes[column]);
	}

	@Override
	public float readFloat(final int row, final int column) {
		// Uses the same column translation as every other read.
		return this.tables[this.tableIndexes[column]].readFloat(row, this.columnIndexes[column]);
	}

}
