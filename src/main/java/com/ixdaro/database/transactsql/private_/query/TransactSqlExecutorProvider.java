package com.ixdaro.database.transactsql.private_.query;

import com.ixdaro.database.commons.internal.ConnectorExecutorProvider;

/**
 * Transact-SQL implementation of a {@link ConnectorExecutorProvider}.
 */
public class TransactSqlExecutorProvider extends ConnectorExecutorProvider {

	/** The prefix used to name the query threads. */
	private static final String TRANSACT_SQL_THREAD_PREFIX = "transact-sql";

	/** Unique {@link TransactSqlExecutorProvider} instance. */
	public static final TransactSqlExecutorProvider INSTANCE = new TransactSqlExecutorProvider();

	/**
	 * Constructor.
	 */
	private TransactSqlExecutorProvider() {
		// Query threads are named with this prefix. The private constructor means INSTANCE is the
		// only provider.
		super(TRANSACT_SQL_THREAD_PREFIX);
	}
}
