package com.ixdaro.database.sql.internal.jdbc.connection;

import com.ixdaro.database.sql.internal.ISqlConfiguration;

import java.sql.Connection;

/**
 * Interface for a JDBC configuration.
 *
 */
public interface IJdbcConfiguration extends AutoCloseable, ISqlConfiguration {

    /**
     * @return an open connection to the backend.
     */
    Connection openConnection();

    /**
     * @return an open connection to the backend with possibly a higher timeout.
     */

    default Connection openHeavyLoadConnection() {
        // Implementations without a separate heavy-load setting reuse the ordinary connection and
        // timeout.
        return openConnection();
    }

    /**
     * @return a connection holder for this configuration.
     */
    IJdbcConnectionHolder getConnectionHolder();

    /**
     * @return a connection holder for this configuration with possibly a different timeout.
     */

    default IJdbcConnectionHolder getHeavyLoadConnectionHolder() {
        // Same fallback as openHeavyLoadConnection, for the holder.
        return getConnectionHolder();
    }

}
