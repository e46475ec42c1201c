package com.selsaren.column;

import com.selsaren.chunk.IArray;
import com.selsaren.chunk.ITable;

/**
 * Unnamed columnar table gives access to an {@link IArray} of columns by index instead of by name.
 */
public interface IUnnamedColumnarTable extends ITable {

	/**
	 * Get column by index.
	 * 
	 * @param columnIndex index of the column to retrieve
	 * @return the corresponding column
	 */
	IArray getColumn(int columnIndex);

}
