/*
 * Reads the cells of one table row at a time. moveToRow stores a row index, and each read or
 * isNull call sends that stored row, together with the column position it is given, to the wrapped
 * table. The current row is the only mutable state, so a cursor moved by one caller changes what
 * every other user of it reads.
 */
package com.ixdaro.tech.chunks.internal.table;

import com.ixdaro.table.ITableCursor;
import com.selsaren.chunk.ITable;

/**
 * Implementation of {@link ITableCursor} standard Active Data Chunks APIs.
 */
public class TableCursor implements ITableCursor {

    private final ITable table;

    /**
     * Starts at row 0, so reads made before any moveToRow go to the first row.
     */
    private int currentPosition = 0;

    @Override
    public void moveToRow(final int position) {
        // Only stores the index; whether the row exists is up to the table when a read happens.
        currentPosition = position;
    }

    @Override
    public boolean isNull(final int position) {
        // Here position is a column index, and the row always comes from the cursor.
        return this.table.isNull(currentPosition, position);
    }

    @Override
    public Object read(final int position) {
        return this.table.read(currentPosition, position);
    }

    @Override
    public boolean readBoolean(final int position) {
        return this.table.readBoolean(currentPosition, position);
    }

    @Override
    public int readInt(final int position) {
        return this.table.readInt(currentPosition, position);
    }

    @Override
    public long readLong(final int position) {
        return this.table.readLong(currentPosition, position);
    }

    @Override
    public double readDouble(final int position) {
        return this.table.readDouble(currentPosition, position);
    }

    @Override
    public float readFloat(final int position) {
        return this.table.readFloat(currentPosition, position);
    }

    private TableCursor(final ITable table) {
        super();
        this.table = table;
    }

    /** Static constructor. */
    public static TableCursor create(final ITable table) {
        return new TableCursor(table);
    }

}
