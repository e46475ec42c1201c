package com.selsaren.column;

import com.ixdaro.table.ITableCursor;

/**
 * Read side of a composite column; ICompositeColumn narrows createCursor to a writable cursor.
 */
public interface ICompositeReadableColumn {
	/**
	 * @return a new {@link ITableCursor} on this column.
	 */
	ITableCursor createCursor();
}
