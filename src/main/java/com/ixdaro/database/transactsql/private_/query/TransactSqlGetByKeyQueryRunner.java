/*
 * Runs get-by-key queries against a Transact-SQL source. Unlike the other T-SQL runners, it hands
 * the version to the superclass and reads it back through getVersion(). The version's
 * configuration gives the connection and the query timeout, while SQL, execution and row reading
 * go through TransactSqlQueryComputer, the shared T-SQL executor and TransactSqlResultSetUtils.
 */
package com.ixdaro.database.transactsql.private_.query;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.commons.internal.ConnectorExecutorProvider;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.AJdbcGetByKeyQueryRunner;
import com.ixdaro.database.sql.internal.jdbc.query.AJdbcQueryComputer;
import com.ixdaro.database.sql.internal.jdbc.query.AJdbcStatementPreparator;
import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory;
import com.ixdaro.database.transactsql.internal.version.ATransactSqlDataVersion;
import com.ixdaro.database.transactsql.private_.jdbc.TransactSqlResultSetUtils;

import java.util.List;

/**
 * Specific Transact-SQL implementation of {@link AJdbcGetByKeyQueryRunner}.
 */
public class TransactSqlGetByKeyQueryRunner extends AJdbcGetByKeyQueryRunner<ATransactSqlDataVersion> {

	public TransactSqlGetByKeyQueryRunner(
			final ATransactSqlDataVersion version,
			final GetByKeyQuery query,
			final List<Object> key) {
		super(version, query, key);
	}

	@Override
	public ConnectorExecutorProvider getExecutorProvider() {
		return TransactSqlExecutorProvider.INSTANCE;
	}

	@Override
	public AJdbcQueryComputer getQueryComputer(final UnifiedApiQuery apiQuery) {
		return TransactSqlQueryComputer.buildComputer(this.getVersion(), apiQuery);
	}

	@Override
	public AJdbcStatementPreparator getStatementPreparator() {
		// A new preparator is built on each call, carrying the version's configured external query
		// timeout.
		return new TransactSqlStatementPreparator(this.getVersion().getConfiguration().getSettings().externalDatabaseQueryTimeout());
	}

	@Override
	public IJdbcConfiguration getConnectionProvider() {
		return this.getVersion().getConfiguration();
	}

	@Override
	public IResultSetReaderFactory getResultReaderFactory() {
		// Readers shift a single 0-based column index by one for JDBC, so index 2 becomes column
		// 3.
		return TransactSqlResultSetUtils::getResultSetReaderFromIndexes;
	}

}
