package com.ixdaro.database.sql.internal.jdbc.connection;

import java.sql.Connection;

/**
 * A pool of JDBC connections to a database.
 */
public interface IJdbcConnectionPool extends AutoCloseable {

    /**
     * @return a connection of the pool, that the caller closes to give it back
     */
    Connection openConnection();

    /**
     * Closes the pool and all its connections.
     */
    @Override
    void close();
}
