package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ConnectorExecutorProvider;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.runner.IRunnableQuery;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;

/**
 * Base interface for classes that run SQL queries.
 *
 */
public interface IJdbcQueryRunner<R> {

	/**
	 * Gets the database entity resolver.
	 *
	 * @return The database entity resolver.
	 */
	SqlDatabaseEntityResolver getEntityResolver();

	/**
	 * Gets the executor provider.
	 *
	 * @return The executor provider.
	 */
	ConnectorExecutorProvider getExecutorProvider();

	/**
	 * Gets a new query instance of {@link AJdbcQueryComputer}
	 *
	 * @param apiQuery The unified API query.
	 * @return The query computer to use for this runner.
	 */
	AJdbcQueryComputer getQueryComputer(UnifiedApiQuery apiQuery);

	/**
	 * Gets the QueryPreparator for this instance of runner.
	 *
	 * @return The {@link AJdbcStatementPreparator} to use to prepare statements for this runner.
	 */
	AJdbcStatementPreparator getStatementPreparator();

	/**
	 * Gets the connection provider for this runner.
	 *
	 * @return The {@link IJdbcConfiguration} to use to get JDBC connection for this runner.
	 */
	IJdbcConfiguration getConnectionProvider();

	/**
	 * Gets the ReaderFactory for this runner.
	 *
	 * @return the {@link IResultSetReaderFactory} of this runner.
	 */
	IResultSetReaderFactory getResultReaderFactory();

	/**
	 * Builds the {@link IJdbcResultGeneratorFactory} of this runner.
	 * @return the {@link IJdbcResultGeneratorFactory} of this runner.
	 */
	IJdbcResultGeneratorFactory<R> buildResultGeneratorFactory();

	/**
	 * Builds the {@link JdbcQueryExecutionTaskHandler} of this runner.
	 *
	 * @return the {@link JdbcQueryExecutionTaskHandler} of this runner.
	 */
	default JdbcQueryExecutionTaskHandler buildQueryTaskHandler() {
		// Each call creates a fresh worker factory; the handler and the worker factory share this
		// runner's executor provider.
		return new JdbcQueryExecutionTaskHandler(
				buildQueryWorkerFactory(),
				getExecutorProvider());
	}

	/**
	 * Builds the {@link JdbcQueryWorkerFactory} of this runner.
	 * @return the {@link JdbcQueryWorkerFactory} of this runner.
	 */
	default JdbcQueryWorkerFactory buildQueryWorkerFactory() {
		// A new instance per call, built from the current statement preparator.
		return new JdbcQueryWorkerFactory(getStatementPreparator(), getExecutorProvider());
	}

	/**
	 * Builds the default {@link JdbcRunnableQueryComputer} of this runner.
	 *
	 * @return the default {@link JdbcRunnableQueryComputer} of this runner.
	 */
	default JdbcRunnableQueryComputer buildQueryComputer() {
		// Passed as a method reference, so a new query computer is obtained for each API query
		// rather than shared.
		return new JdbcRunnableQueryComputer(this::getQueryComputer);
	}

	/**
	 * Builds a {@link JdbcRunnableQueryExecutor} to run the provided {@link IRunnableQuery}.
	 *
	 * @param runnableQuery
	 *            The {@link IRunnableQuery} to execute.
	 * @param <Q> The type of runnable query to execute
	 * @return The {@link JdbcRunnableQueryExecutor} that can be used to run the query.
	 */
	default <Q extends IRunnableQuery> JdbcRunnableQueryExecutor<Q, R> buildQueryExecutor(final Q runnableQuery) {
		// The synchronous path uses the worker factory directly, not a task handler. Each call
		// rebuilds every collaborator, so runner flags are read at this point.
		return new JdbcRunnableQueryExecutor<>(
				runnableQuery,
				buildQueryComputer(),
				getConnectionProvider(),
				buildQueryWorkerFactory(),
				buildResultGeneratorFactory());
	}
}
