package com.selsaren.column;

import java.util.List;

/**
 * A columnar table is a {@link ITable} which gives access to columns associated to column names.
 */
public interface IColumnarTable extends IUnnamedColumnarTable {

	/**
	 * @return the list of column names.
	 */
	List<String> getColumnNames();

	/**
	 * @param columnName
	 *            the column name
	 * @return the index of the column
	 */
	int getColumnIndex(final String columnName);
}
