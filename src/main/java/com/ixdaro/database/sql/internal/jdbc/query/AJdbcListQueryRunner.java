/*
 * Runs a list query over JDBC, either on the calling thread, returning a cursor, or as an executor
 * task that pushes rows to an acceptor. The builder calls withDictionarizedValues and withTimeout
 * store a flag and a timeout on this runner. Those values are read only when the runnable query
 * and the result generator factory are built, so they must be set before run, runAsync or
 * createQueryTask. The anonymous acceptor builder and the timeout wrapper both delegate back to
 * this instance and share its state.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.query.ResultAcceptorWithoutPartitioningWrapper;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.commons.internal.query.runner.ListRunnableQuery;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.store.query.ICursor;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

/**
 * Direct Query implementation of {@link IListQueryBuilder.IListQueryRunner}.
 *
 */
public abstract class AJdbcListQueryRunner implements IListQueryBuilder.IListQueryRunner, IJdbcQueryRunner<ICursor> {

	/** The query to run. */
	private final ListQuery query;

	/** The query parameters. */
	private final Map<String, Object> parameters;

	/** Flag for dictionarized response. Default to {@code false}. */
	private boolean dictionarizedValues = false;

	/** The timeout for the query */
	@Nullable
	private Duration timeout;

	/**
	 * Creates a {@link IListQueryBuilder.IListQueryRunner} for a {@link ListQuery}.
	 *
	 * @param query The query to run.
	 * @param parameters The query parameters.
	 */
	public AJdbcListQueryRunner(
			final ListQuery query,
			final Map<String, Object> parameters) {
		this.query = query;
		this.parameters = parameters;
	}

	@Override
	public IListQueryBuilder.IListQueryRunner withDictionarizedValues() {
		// Both buildRunnableQuery and buildResultGeneratorFactory read this flag. Setting it after
		// a query was built does not change that query.
		this.dictionarizedValues = true;
		return this;
	}

	@Override
	public IListQueryBuilder.IListQueryBuilderWithAcceptor withAcceptor(final IPartitionedResultAcceptor acceptor) {
		return new IListQueryBuilder.IListQueryBuilderWithAcceptor() {

			@Override
			public IListQueryBuilder.IListQueryBuilderWithAcceptor withDictionarizedValues() {
				// This sets the outer runner's flag, so any later run path of that runner also
				// returns dictionarized values.
				AJdbcListQueryRunner.this.withDictionarizedValues();
				return this;
			}

			@Override
			public ICompletionSync run() {
				// Submits the created task to the executor and blocks the caller until the query
				// finishes.
				return DatabaseQueryUtil.runQueryInThreadAndBlock(
						this::createQueryTask,
						getExecutorProvider()::submitTask);
			}

			@Override
			public void runAsync(final CountedCompleter<?> completer) {
				final JdbcCursorAcceptorRunnableQueryTask<ListRunnableQuery> queryTask = createQueryTask(completer);
				// Raises the completer's pending count before submitting, so the completer cannot
				// complete before this task reports back.
				completer.addToPendingCount(1);
				getExecutorProvider().submitTask(queryTask);
			}

			public JdbcCursorAcceptorRunnableQueryTask<ListRunnableQuery> createQueryTask(final CountedCompleter<?> completer) {
				// Passes the acceptor captured by the enclosing withAcceptor call.
				return AJdbcListQueryRunner.this.createQueryTask(completer, acceptor);
			}
		};
	}

	/**
	 * Creates the {@link JdbcCursorAcceptorRunnableQueryTask}.
	 * @param completer The parent task
	 * @param acceptor The acceptor
	 * @return a new {@link JdbcCursorAcceptorRunnableQueryTask}.
	 */
	public JdbcCursorAcceptorRunnableQueryTask<ListRunnableQuery> createQueryTask(final CountedCompleter<?> completer, final IPartitionedResultAcceptor acceptor) {
		// Built when the task is created, so the task captures the flag and timeout as they are at
		// that moment.
		final ListRunnableQuery runnableQuery = buildRunnableQuery();
		return new JdbcCursorAcceptorRunnableQueryTask<>(
				completer,
				runnableQuery,
				new ResultAcceptorWithoutPartitioningWrapper<>(acceptor),
				buildQueryComputer(),
				getConnectionProvider(),
				buildQueryTaskHandler(),
				buildResultGeneratorFactory());
	}

	@Override
	public IListQueryBuilder.IListQueryRunnerWithTimeout withTimeout(final Duration timeout) {
		// Set the timeout
		this.timeout = timeout;
		// The timeout is stored on this runner, so it also applies to acceptor-based runs started
		// from the returned wrapper.
		return new JdbcListRunnableQueryWithTimeout();
	}

	@Override
	public ICursor runCurrentThread() {
		// This just calls run, which already executes on the current thread through the executor
		// built here.
		return run();
	}

	@Override
	public ICursor run() {
		final ListRunnableQuery runnableQuery = buildRunnableQuery();
		return buildQueryExecutor(runnableQuery).execute();
	}

	/**
	 * Builds the runnable query for the list Query.
	 * @return the runnable query
	 */
	private ListRunnableQuery buildRunnableQuery() {
		// The timeout stays null unless withTimeout was called.
		return new ListRunnableQuery(this.query, this.parameters, this.dictionarizedValues, this.timeout);
	}

	@Override
	public JdbcCursorGeneratorFactory buildResultGeneratorFactory() {
		// Uses the same flag as the runnable query, so the cursor reads values in the form the
		// query produced.
		return new JdbcCursorGeneratorFactory(getResultReaderFactory(), this.dictionarizedValues);
	}

	/**
	 * A wrapper that provides a matching API.
	 */
	private class JdbcListRunnableQueryWithTimeout implements IListQueryBuilder.IListQueryRunnerWithTimeout {

		@Override
		public IListQueryBuilder.IListQueryRunnerWithTimeout withDictionarizedValues() {
			AJdbcListQueryRunner.this.withDictionarizedValues();
			return this;
		}

		@Override
		public ICursor run() throws TimeoutException {
			// This wrapper does not enforce the timeout itself. It is carried by the runnable
			// query that the outer run builds.
			return AJdbcListQueryRunner.this.run();
		}

		@Override
		public IListQueryBuilder.IListQueryBuilderWithAcceptor withAcceptor(final IPartitionedResultAcceptor acceptor) {
			// Returns the outer acceptor builder, which keeps the timeout already stored on the
			// runner.
			return AJdbcListQueryRunner.this.withAcceptor(acceptor);
		}
	}
}
