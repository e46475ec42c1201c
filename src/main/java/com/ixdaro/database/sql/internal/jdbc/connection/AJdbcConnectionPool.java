package com.ixdaro.database.sql.internal.jdbc.connection;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Abstract implementation for {@link IJdbcConnectionPool}
 */
public class AJdbcConnectionPool implements IJdbcConnectionPool {

    /** Qualifier of the DBMS used during the connection pool's creation. */
    protected final String databaseQualifier;

    /** Configuration used for the generation of the Hikari {@link DataSource}. */
    protected final HikariConfig config = new HikariConfig();

    /** DataSource for connections. */
    protected HikariDataSource dataSource;

    /**
     * The config must be fully set before initDataSource, since the data source is built from it
     * once, at the end of the constructor.
     */
    public AJdbcConnectionPool(
        String connectionString,
        Properties properties,
        int maximumPoolSize,
        String databaseQualifier) {
        super();
        this.config.setDataSourceProperties(properties);
        this.config.setJdbcUrl(connectionString);
        this.config.setMaximumPoolSize(maximumPoolSize);
        this.databaseQualifier = databaseQualifier;
        this.initDataSource();
    }

    /**
     * Constructor for {@link AJdbcConnectionPool} when a {@link DataSource} instance is already defined
     *
     * <p><b>Notice : </b>Note that {@link #setMaximumConcurrentConnections(int)} is still accessible
     * and everything is handled by the {@link HikariDataSource} object
     *
     * @param dataSource
     *      {@link DataSource} SQL object responsible for managing connections to a database
     * @param maximumPoolSize
     *      Maximal number of concurrent connections
     * @param databaseQualifier
     *      {@link String} representation of the underlying database considered
     */
    public AJdbcConnectionPool(
        DataSource dataSource,
        int maximumPoolSize,
        String databaseQualifier) {
        super();
        // No JDBC URL is set on this path, so getConnectionString returns whatever the config
        // holds, which is unset here.
        this.config.setDataSource(dataSource);
        this.config.setMaximumPoolSize(maximumPoolSize);
        this.databaseQualifier = databaseQualifier;
        this.initDataSource();
    }

    public String getConnectionString() {
        return config.getJdbcUrl();
    }

    /**
     * Goes to the live data source rather than the config, so it takes effect after construction;
     * it needs initDataSource to have run.
     */
    public void setMaximumConcurrentConnections(int maximumConnections) {
        this.dataSource.setMaximumPoolSize(maximumConnections);
    }

    public void setConnectionTimeout(long connectionTimeoutMs) {
        this.dataSource.setConnectionTimeout(connectionTimeoutMs);
    }

    public Properties getProperties() {
        return config.getDataSourceProperties();
    }

    /**
     * Called from both constructors: a subclass override runs before the subclass's own fields are
     * initialized.
     */
    protected void initDataSource() {
        this.dataSource = new HikariDataSource(this.config);
    }

    @Override
    public Connection openConnection() {
        try {
            return this.dataSource.getConnection();
        } catch (final SQLException e) {
            // The checked SQLException becomes unchecked and carries the database qualifier, so
            // the failing database is named.
            throw new IxdaRoRuntimeException("Failed to connect to database " + this.databaseQualifier, e);
        }
    }

    @Override
    public void close() {
        this.dataSource.close();
    }

    public String getDatabaseQualifier() {
        return this.databaseQualifier;
    }

}
