package com.ixdaro.database.sql.internal.jdbc.connection;

import java.sql.Connection;

/**
 * Holds the connection used by a query, opened when it is first needed.
 */
public interface IJdbcConnectionHolder extends AutoCloseable {

    /**
     * @return the held connection, opened by the first call
     */
    Connection getOrOpenConnection();

    /**
     * Closes the held connection, if it was opened. A holder can be closed several times.
     */
    @Override
    void close();
}
