/*
 * Runs list queries against a Transact-SQL source by answering the JDBC list runner's hooks from
 * the stored ATransactSqlDataVersion. That version provides the entity resolver, the connection
 * configuration and the query timeout. SQL generation, statement preparation, execution and row
 * reading go to TransactSqlQueryComputer, TransactSqlStatementPreparator, the shared
 * TransactSqlExecutorProvider and TransactSqlResultSetUtils.
 */
package com.ixdaro.database.transactsql.private_.query;

import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.commons.internal.ConnectorExecutorProvider;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.AJdbcListQueryRunner;
import com.ixdaro.database.sql.internal.jdbc.query.AJdbcQueryComputer;
import com.ixdaro.database.sql.internal.jdbc.query.AJdbcStatementPreparator;
import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.transactsql.internal.version.ATransactSqlDataVersion;
import com.ixdaro.database.transactsql.private_.jdbc.TransactSqlResultSetUtils;

import java.util.Map;

/**
 * Specific Transact-SQL implementation of {@link AJdbcListQueryRunner}.
 */
public class TransactSqlListQueryRunner extends AJdbcListQueryRunner {

	/** The version on which the query is executed. */
	private final ATransactSqlDataVersion version;

	public TransactSqlListQueryRunner(
			final ATransactSqlDataVersion version,
			final ListQuery query,
			final Map<String, Object> parameters) {
		super(query, parameters);
		this.version = version;
	}

	@Override
	public SqlDatabaseEntityResolver getEntityResolver() {
		return this.version.getEntityResolver();
	}

	@Override
	public ConnectorExecutorProvider getExecutorProvider() {
		// All the T-SQL runners share this one executor provider, whose query threads use the
		// transact-sql name prefix.
		return TransactSqlExecutorProvider.INSTANCE;
	}

	@Override
	public AJdbcQueryComputer getQueryComputer(final UnifiedApiQuery apiQuery) {
		return TransactSqlQueryComputer.buildComputer(this.version, apiQuery);
	}

	@Override
	public AJdbcStatementPreparator getStatementPreparator() {
		// A new preparator is built on each call from the external query timeout in the version's
		// settings.
		return new TransactSqlStatementPreparator(this.version.getConfiguration().getSettings().externalDatabaseQueryTimeout());
	}

	@Override
	public IJdbcConfiguration getConnectionProvider() {
		return this.version.getConfiguration();
	}

	@Override
	public IResultSetReaderFactory getResultReaderFactory() {
		// A custom reader creator, when given, takes precedence over the built-in single-column
		// and multiple-column readers.
		return TransactSqlResultSetUtils::getResultSetReaderFromIndexes;
	}

}
