package com.ixdaro.database.transactsql.internal;

import com.ixdaro.database.sql.internal.jdbc.connection.AJdbcConnectionPool;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;
import com.selsaren.platform.IPlatform;

/**
 * Connection pool for the Transact SQL database.
 */
public class TransactSqlConnectionPool extends AJdbcConnectionPool {

	/**
	 * The number of connections to assign for every CPU core.
	 */
	private static final int CONNECTIONS_PER_CORE = 100;

	/** The maximum number of connections allowed. */
	private static final int MAXIMUM_CONNECTION_POOL_SIZE =
			IPlatform.CURRENT_PLATFORM.getProcessorCount() * CONNECTIONS_PER_CORE;

	/**
	 * Create a connection pool.
	 * 
	 * @param databaseQualifier The qualifier of this database.
	 * @param dataSource The JDBC data source handling connections and credentials.
	 */
	public TransactSqlConnectionPool(final String databaseQualifier, final SQLServerDataSource dataSource) {
		// The cap is processor count times 100, for example 8 cores gives 800 connections. It is
		// computed once when the class loads.
		super(dataSource, MAXIMUM_CONNECTION_POOL_SIZE, databaseQualifier);
	}

	SQLServerDataSource getDataSource() {
		// The cast relies on the constructor having passed an SQLServerDataSource to the base
		// pool.
		return (SQLServerDataSource)this.config.getDataSource();
	}

}
