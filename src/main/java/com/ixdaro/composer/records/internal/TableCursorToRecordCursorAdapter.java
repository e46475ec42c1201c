package com.ixdaro.composer.records.internal;

import com.ixdaro.table.ITableCursor;
import com.selsaren.store.query.impl.ACursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/** Adapter to allow to use an {@link ITableCursor} as an {@link ICursor} */
public final class TableCursorToRecordCursorAdapter extends ACursor {
    /** Schema of the records to return */
    private final IRecordFormat recordFormat;

    /** Record reader to use for this cursor */
    private final IRecordReader recordReader;

    /** {@link ITableCursor} to adapt */
    private final ITableCursor cursor;

    /** Size of the cursor */
    private final int size;

    /** Index of the current row */
    private int currentRow = -1;

    /** Constructor */
    public TableCursorToRecordCursorAdapter(IRecordFormat recordFormat, ITableCursor cursor, int size) {
        this.recordFormat = recordFormat;
        this.cursor = cursor;
        this.size = size;
        // The reader wraps the same cursor that next() moves. The record returned by getRecord()
        // therefore always shows the row the cursor is on, and each next() changes what it shows.
        this.recordReader = new ArrayReaderToRecordReaderAdapter(this.recordFormat, this.cursor);
    }

    /** {@inheritDoc} */
    @Override
    public IRecordReader getRecord() {
        return recordReader;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasNext() {
        // currentRow starts at -1. With size 3, this is true at -1, 0 and 1 and false once row 2
        // has been reached.
        return currentRow + 1 < size;
    }

    /** {@inheritDoc} */
    @Override
    public boolean next() {
        // The index is raised before the bound check. Calls past the end keep raising it above
        // size while returning false and leaving the cursor on its last row.
        currentRow++;
        if (currentRow < size) {
            cursor.moveToRow(currentRow);
            return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void rewind() {
        // Only the index is reset. The underlying cursor stays on its last row until the next call
        // to next().
        currentRow = -1;
    }

    /** {@inheritDoc} */
    @Override
    public int getCurrentRow() {
        return currentRow;
    }

    /** {@inheritDoc} */
    @Override
    public int transfer(
            final IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
            final int[] rowsBuffer,
            final int maxRows
    ) {
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public void close() {}

    /** {@inheritDoc} */
    @Override
    public IRecordFormat getRecordFormat() {
        return recordFormat;
    }
}
