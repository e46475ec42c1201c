package com.ixdaro.database.transactsql.private_.query;

import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryWorkerFactory;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;

import java.time.Duration;

/**
 * Utility class for queries.
 */
public class TransactSqlQueryUtil {

	/** The formatter for Transact-SQL queries pretty print. */
	private static final SqlFormatter.Formatter TRANSACT_SQL_FORMATTER = SqlFormatter.of(Dialect.TSql);

	private TransactSqlQueryUtil() {
		// forbidden constructor
	}

	/**
	 * Apply the formatting to the input {@code sql} query string.
	 *
	 * @return the formatted query in a single String
	 */
	public static String formatSql(final String sql) {
		// One formatter instance is created once and reused for every call.
		return TRANSACT_SQL_FORMATTER.format(sql);
	}

	/**
	 * Build the {@link JdbcQueryWorkerFactory} for Transact-SQL.
	 */
	public static JdbcQueryWorkerFactory buildQueryWorkerFactory(final Duration externalDatabaseDefaultTimeout) {
		// The preparator gets the given default timeout, and the executor is the shared
		// Transact-SQL singleton.
		return new JdbcQueryWorkerFactory(new TransactSqlStatementPreparator(externalDatabaseDefaultTimeout), TransactSqlExecutorProvider.INSTANCE);
	}

}
