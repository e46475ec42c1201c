package com.selsaren.store.record;

import com.ixdaro.sql.table.ITypedColumnarTable;
import com.selsaren.chunk.IArray;
import com.selsaren.chunk.impl.TableColumn;

import java.util.List;

/**
 * The column-table view is derived entirely from getRecordFormat(): types, names and indexes all
 * delegate to it.
 */
public interface IRecordBlock<RecordT extends IRecordReader> extends ITypedColumnarTable, Iterable<RecordT> {

	/**
	 * Constant that can be used for expressing that a {@link IRecordBlock} doesn't hold any row.
	 */
	int NO_ROW = Integer.MAX_VALUE;

	/**
	 * @return The size of this table; e.g. the number of records in it.
	 */
	int size();

	/**
	 * Returns the {@link IRecordFormat format} of records in this table.
	 *
	 * @return The format of records in this table.
	 */
	IRecordFormat getRecordFormat();

	/** {@inheritDoc} */
	@Override
	default int getType(int columnIndex) {
		return getRecordFormat().getType(columnIndex);
	}

	/** {@inheritDoc} */
	@Override
	default List<String> getColumnNames() {
		return getRecordFormat().getFieldNames();
	}

	/** {@inheritDoc} */
	@Override
	default int getColumnIndex(String columnName) {
		// For a name missing from the format, this returns whatever getFieldIndex returns;
		// getFieldIndexes treats -1 as missing.
		return getRecordFormat().getFieldIndex(columnName);
	}

	/** {@inheritDoc} */
	@Override
	default IArray getColumn(int columnIndex) {
		// Each call builds a new TableColumn view over this block.
		return new TableColumn(this, columnIndex);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Record blocks are equal if same fields exactly.
	 */
	@Override
	boolean equals(Object other);

	/**
	 * Redeclared next to equals so implementations keep the hash consistent with field-based
	 * equality.
	 */
	@Override
	int hashCode();

	/**
	 * Return true if this record block is immutable, false otherwise.
	 *
	 * @return true if this record block is immutable, false otherwise
	 */
	boolean isImmutable();

	/**
	 * Mark this record block as immutable.
	 */
	void markImmutable();
}
