package com.ixdaro.database.sql.internal.jdbc.cursor;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetHolder;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.store.query.impl.ACursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Cursor over the rows of a JDBC {@link ResultSet}. The rows are read once, forward only, and the
 * result set and its connection are released once the last row is passed or the cursor closed.
 */
public class ResultSetCursor extends ACursor {

    /** The result set and its connection. */
    private final ResultSetHolder resultSetHolder;
    /** The format of the records. */
    private final IRecordFormat format;
    /** The reader of each field of the records. */
    private final List<IResultSetReader> readers;
    /** The record holding the current row. */
    private final IWritableRecord record;

    /** The index of the current row. */
    private int currentRow = NOT_STARTED;
    /** Whether the result set was moved to the next row by {@link #hasNext()} and not read yet. */
    private boolean peeked;
    /** Whether the row the result set is on exists. */
    private boolean peekedRowExists;
    /** Whether the result set was released. */
    private boolean closed;

    /**
     * Constructor.
     *
     * @param resultSetHolder the result set and its connection
     * @param format the format of the records
     * @param readers the reader of each field, in the order of the format
     */
    public ResultSetCursor(
            final ResultSetHolder resultSetHolder,
            final IRecordFormat format,
            final List<IResultSetReader> readers) {
        this.resultSetHolder = resultSetHolder;
        this.format = format;
        this.readers = readers;
        this.record = format.newRecord();
    }

    @Override
    public boolean hasNext() {
        if (!this.peeked) {
            this.peekedRowExists = moveToNextRow();
            this.peeked = true;
        }
        return this.peekedRowExists;
    }

    @Override
    public boolean next() {
        final boolean hasRow = hasNext();
        this.peeked = false;
        if (!hasRow) {
            close();
            return false;
        }
        final ResultSet resultSet = this.resultSetHolder.getResultSet();
        for (int i = 0; i < this.readers.size(); i++) {
            this.record.write(i, this.readers.get(i).read(resultSet));
        }
        this.currentRow++;
        return true;
    }

    private boolean moveToNextRow() {
        if (this.closed) {
            return false;
        }
        try {
            return this.resultSetHolder.getResultSet().next();
        } catch (final SQLException e) {
            throw new IxdaRoRuntimeException("Failed to read the next row of the result set", e);
        }
    }

    /**
     * A JDBC result set is read forward only.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public void rewind() {
        throw new UnsupportedOperationException("The rows of a JDBC result set can only be read once");
    }

    @Override
    public int getCurrentRow() {
        return this.currentRow;
    }

    @Override
    public IRecordFormat getRecordFormat() {
        return this.format;
    }

    @Override
    public IRecordReader getRecord() {
        if (this.currentRow == NOT_STARTED) {
            throw new IllegalStateException("next() must be called before reading a record");
        }
        return this.record;
    }

    @Override
    public int transfer(
            final IWritableRecordBlock<? extends IRecordReader> records,
            final int[] fieldIndices,
            final int maxCount) {
        records.ensureCapacity(maxCount);
        int count = 0;
        while (count < maxCount && next()) {
            records.writeStarted(count);
            for (int i = 0; i < this.readers.size(); i++) {
                records.write(count, i, this.record.read(i));
            }
            records.writeComplete(count);
            count++;
        }
        return count;
    }

    @Override
    public void close() {
        if (!this.closed) {
            this.closed = true;
            this.resultSetHolder.closeIfNotClosed();
        }
    }
}
