package com.ixdaro.database.transactsql.internal;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.connection.JdbcConnectionHolder;
import com.ixdaro.database.transactsql.internal.agg.function.impl.TransactSqlAggregationFunctionPlugin;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.sql.Connection;
import java.util.function.Function;

/**
 * Transact SQL database configuration.
 */
public class TransactSqlConfiguration implements IJdbcConfiguration, AutoCloseable {

	/** The connection pool for this database. */
	private final TransactSqlConnectionPool connectionPool;
	
	/** The Direct query settings for this database. */
	private final ITransactSqlDirectQuerySettings settings;
	/** The supported SQL features by the SQL Server database. */
	private final TransactSqlSupportedFeatures supportedFeatures;
	/** A function to resolve aggregation functions. */
	private final Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver;

	/**
	 * Constructor.
	 *
	 * @param dataSource The data source containing the JDBC connection and security settings.
	 * @param databaseQualifier The database qualifier, used to reference it in other components of the stack.
	 * @param settings The Direct query settings for this database.
	 * @param supportedFeatures The supported SQL features by the SQL Server database.
	 */
	public TransactSqlConfiguration(
			final SQLServerDataSource dataSource,
			final String databaseQualifier,
			final ITransactSqlDirectQuerySettings settings,
			final TransactSqlSupportedFeatures supportedFeatures) {
		// The pool is created eagerly here and released only by close(). That is why this class is
		// AutoCloseable.
		this.connectionPool = new TransactSqlConnectionPool(databaseQualifier, dataSource);
		this.settings = settings;
		this.supportedFeatures = supportedFeatures;
		// The lambda reads supportedFeatures from this instance at call time. The field is final
		// and assigned on the line above, so resolution always uses the constructor's features.
		this.sqlFunctionResolver = agg -> TransactSqlAggregationFunctionPlugin.getAggregationFunction(agg, this.supportedFeatures);
	}

	/**
	 * @return The database identifier used throughout the stack.
	 */
	public DatabaseId createDatabaseId() {
		// Builds a new DatabaseId on each call, from the qualifier passed to the constructor.
		return DatabaseId.create(this.connectionPool.getDatabaseQualifier());
	}
	
	/**
	 * @return Which features are supported by the SQL Server Database being used.
	 */
	public TransactSqlSupportedFeatures getSupportedFeatures() {
		return this.supportedFeatures;
	}
	
	/**
	 * @return Function to resolve Aggregation Functions
	 */
	public Function<IAggregatedElement, ISqlAggregationFunction> getSqlFunctionResolver() {
		return this.sqlFunctionResolver;
	}
	
	@Override
	public Connection openConnection() {
		// Each call hands out a pool connection that the caller must close, as listTables does
		// with try-with-resources.
		return this.connectionPool.openConnection();
	}

	@Override
	public IJdbcConnectionHolder getConnectionHolder() {
		// The holder receives the pool's opener rather than an open connection. Connections
		// therefore come from the same pool as openConnection.
		return new JdbcConnectionHolder(this.connectionPool::openConnection);
	}
	
	@Override
	public void close() {
		this.connectionPool.close();
	}

	/**
	 * @return The data source of the transact SQL database.
	 */
	public SQLServerDataSource getDataSource() {
		// The data source is read back from the pool's configuration, not kept as a separate
		// field.
		return this.connectionPool.getDataSource();
	}


	@Override
	public ITransactSqlDirectQuerySettings getSettings() {
		return this.settings;
	}
}
