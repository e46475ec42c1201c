package com.ixdaro.sql.table;

import com.selsaren.column.IColumnarTable;

/**
 * An {@link IColumnarTable table} which columns are typed.
 */
public interface ITypedColumnarTable extends IColumnarTable {

	/**
	 * Returns the type of the column at the provided position.
	 *
	 * @param position The position to get the column for.
	 * @return The type of the column.
	 */
	int getType(int position);
}
