package com.ixdaro.table;

import com.selsaren.chunk.IArrayReader;

/**
 * Represents an {@link IArrayReader} over a specific row in a {@link
 * com.selsaren.chunk.ITable}.
 *
 */
public interface ITableCursor extends IArrayReader {

    /**
     * Moves the cursor to a specific row in the table.
     *
     * @param row the row position to move to
     */
    void moveToRow(int row);

}
