package com.ixdaro.database.sql.internal.jdbc.connection;

import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

/**
 * Default {@link IJdbcConnectionHolder}, opening its connection from a supplier.
 */
public class JdbcConnectionHolder implements IJdbcConnectionHolder {

    /** Opens a connection. */
    private final Supplier<Connection> connectionOpener;

    /** The opened connection, null until it is needed and after it is closed. */
    private Connection connection;

    /**
     * Constructor.
     *
     * @param connectionOpener opens a connection, such as the one of a pool
     */
    public JdbcConnectionHolder(final Supplier<Connection> connectionOpener) {
        this.connectionOpener = connectionOpener;
    }

    @Override
    public synchronized Connection getOrOpenConnection() {
        if (this.connection == null) {
            this.connection = this.connectionOpener.get();
        }
        return this.connection;
    }

    @Override
    public synchronized void close() {
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (final SQLException e) {
                throw new IxdaRoRuntimeException("Failed to close the connection", e);
            } finally {
                this.connection = null;
            }
        }
    }
}
