package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;

import java.util.concurrent.CountedCompleter;

/**
 * Creates a new {@link JdbcAggregateRunnableQueryTask}.
 *
 */
public class JdbcAggregateRunnableQueryTaskFactory {
	/** The acceptor. */
	private final IPartitionedAggregateResultAcceptor acceptor;

	/** The query computer builder. */
	private final JdbcRunnableQueryComputer queryComputer;

	/** The database connection provider. */
	private final IJdbcConfiguration connectionProvider;

	/** The task creator. */
	private final JdbcQueryExecutionTaskHandler queryTaskHandler;

	/** The parsing factory */
	private final JdbcParsingTaskFactory parsingTaskFactory;

	/**
	 * Constructor.
	 * @param acceptor - The acceptor of the result fragments.
	 * @param queryComputer - The builder of query computer.
	 * @param connectionProvider - The database connection provider.
	 * @param queryTaskHandler - The query task creator.
	 * @param parsingTaskFactory - the factory of parsing task
	 */
	public JdbcAggregateRunnableQueryTaskFactory(
			final IPartitionedAggregateResultAcceptor acceptor,
			final JdbcRunnableQueryComputer queryComputer,
			final IJdbcConfiguration connectionProvider,
			final JdbcQueryExecutionTaskHandler queryTaskHandler,
			final JdbcParsingTaskFactory parsingTaskFactory) {
		super();
		// These collaborators are shared by every task built here; each task keeps its own
		// connection, computed query and span.
		this.acceptor = acceptor;
		this.queryComputer = queryComputer;
		this.connectionProvider = connectionProvider;
		this.queryTaskHandler = queryTaskHandler;
		this.parsingTaskFactory = parsingTaskFactory;
	}

	/**
	 * Builds {@link JdbcAggregateRunnableQueryTask}.
	 *
	 * @param parent - The parent of the task
	 * @param query - The aggregate query.
	 * @return the task to run
	 */
	public JdbcAggregateRunnableQueryTask build(
			final CountedCompleter<?> parent,
			final AggregateRunnableQuery query) {

		// A new task per call, so one factory can serve many queries. All their results go to the
		// same acceptor.
		return new JdbcAggregateRunnableQueryTask(
				parent,
				query,
				this.acceptor,
				this.queryComputer,
				this.connectionProvider,
				this.queryTaskHandler,
				this.parsingTaskFactory);
	}

}
