/*
 * Runs aggregate queries against a Transact-SQL source by answering the JDBC aggregate runner's
 * hooks from one ATransactSqlDataVersion. That version's configuration supplies the connection and
 * the query timeout, and its entity resolver feeds the dictionary check done at construction. SQL
 * comes from TransactSqlQueryComputer, statements from TransactSqlStatementPreparator, execution
 * from the shared T-SQL executor, and row reading from TransactSqlResultSetUtils.
 */
package com.ixdaro.database.transactsql.private_.query;

import com.ixdaro.database.commons.internal.ConnectorExecutorProvider;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.AJdbcAggregateQueryRunner;
import com.ixdaro.database.sql.internal.jdbc.query.AJdbcQueryComputer;
import com.ixdaro.database.sql.internal.jdbc.query.AJdbcStatementPreparator;
import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcComputedQuery;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcParsingTaskFactory;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.database.transactsql.internal.version.ATransactSqlDataVersion;
import com.ixdaro.database.transactsql.private_.jdbc.TransactSqlResultSetUtils;

import java.time.Duration;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Specific Transact-SQL implementation of {@link AJdbcAggregateQueryRunner}.
 */
public class TransactSqlAggregateQueryRunner extends AJdbcAggregateQueryRunner {

	/** The version on which the query is executed. */
	private final ATransactSqlDataVersion version;

	public TransactSqlAggregateQueryRunner(
			final ATransactSqlDataVersion version,
			final AggregateQuery query,
			final Map<String, Object> operands) {
		super(query, operands);
		this.version = version;
		// The dictionary check runs while the runner is being built, before any SQL is computed.
		this.checkAllFieldsHaveDictionary(query, version.getEntityResolver());
	}


	/**
	 * Extract the SQL for tests.
	 *
	 * @return the SQL query
	 */
	public JdbcComputedQuery extractSqlForTest(@Nullable final Duration timeout) {
		// Goes through the same getQueryComputer hook the runner itself uses, so tests see the
		// T-SQL generator's real output; the timeout may be null.
		final UnifiedApiQuery apiQuery = UnifiedApiQuery.from(this.query, this.operands, timeout);
		return this.getQueryComputer(apiQuery).compute();
	}



	@Override
	protected ASqlDataVersion getVersion() {
		return this.version;
	}


	@Override
	protected IJdbcConfiguration getConnectionProvider() {
		return this.version.getConfiguration();
	}

	@Override
	protected AJdbcQueryComputer getQueryComputer(final UnifiedApiQuery apiQuery) {
		return TransactSqlQueryComputer.buildComputer(this.version, apiQuery);
	}

	@Override
	protected AJdbcStatementPreparator getStatementPreparator() {
		// A new preparator is built on every call, carrying the external query timeout read from
		// the version's settings.
		return new TransactSqlStatementPreparator(this.version.getConfiguration().getSettings().externalDatabaseQueryTimeout());
	}


	@Override
	protected JdbcParsingTaskFactory buildParsingTaskFactory() {
		// Parsing tasks read rows with the factory from getResultReaderFactory, so both paths make
		// the same reader choice.
		return new JdbcParsingTaskFactory(
				this.getResultReaderFactory()
		);
	}

	@Override
	protected ConnectorExecutorProvider getExecutorProvider() {
		return TransactSqlExecutorProvider.INSTANCE;
	}

	@Override
	protected IResultSetReaderFactory getResultReaderFactory() {
		// For a single column, the 0-based index is shifted to JDBC's 1-based index (index 0 reads
		// column 1), and the reader gets null handling; several columns get a multiple-column
		// reader instead.
		return TransactSqlResultSetUtils::getResultSetReaderFromIndexes;
	}
}
