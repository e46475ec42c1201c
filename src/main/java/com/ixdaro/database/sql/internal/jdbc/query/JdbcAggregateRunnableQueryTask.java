package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.ixdaro.tracing.impl.Tracing;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.util.impl.QfsConcurrency;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;

import org.springframework.cloud.sleuth.Span;

/**
 * Run an aggregate query in a thread safe way.
 *
 * It handles asynchronous execution of the query and parsing of the result.
 */
public class JdbcAggregateRunnableQueryTask extends CancellableCountedCompleterWithChildren<Void> {

	/**
	 * Only used for fine-level query descriptions.
	 */
	private static final Logger LOGGER = Logger.getLogger(JdbcAggregateRunnableQueryTask.class.getName());

	/** The query to execute. */
	private final transient AggregateRunnableQuery runnableQuery;

	/** The query computer builder. */
	private final transient JdbcRunnableQueryComputer queryComputer;

	/** The database connection provider. */
	private final transient IJdbcConfiguration connectionProvider;

	/**
	 * The task creator.
	 */
	private final transient JdbcQueryExecutionTaskHandler queryTaskHandler;

	/** The acceptor. */
	private final transient IPartitionedAggregateResultAcceptor acceptor;

	/** The factory for parsing task. */
	private final transient JdbcParsingTaskFactory parsingTaskFactory;

	/** The span to propagate to all other tasks */
	private final transient Span span;

	/** The connection passed to the SQL service. */
	private transient IJdbcConnectionHolder connectionHolder;

	/** The computed query that should be sent to the database. */
	private transient ISqlComputedQuery<JdbcExecutableQuery> computedQuery;

	/**
	 * Constructor.
	 *
	 * This task is used to parse the result of an aggregate query.
	 *
	 * @param parent - The parent of the task
	 * @param runnableQuery - The aggregate query.
	 * @param acceptor - The acceptor of the result fragments.
	 * @param queryComputer - The builder of query computer.
	 * @param connectionProvider - The database connection provider.
	 * @param queryTaskHandler - The query task handler.
	 * @param parsingTaskFactory - the factory to generate parsing task
	 */
	public JdbcAggregateRunnableQueryTask(
			final CountedCompleter<?> parent,
			final AggregateRunnableQuery runnableQuery,
			final IPartitionedAggregateResultAcceptor acceptor,
			final JdbcRunnableQueryComputer queryComputer,
			final IJdbcConfiguration connectionProvider,
			final JdbcQueryExecutionTaskHandler queryTaskHandler,
			final JdbcParsingTaskFactory parsingTaskFactory) {
		super(parent);
		this.runnableQuery = runnableQuery;
		this.queryComputer = queryComputer;
		this.queryTaskHandler = queryTaskHandler;
		this.connectionProvider = connectionProvider;
		this.acceptor = acceptor;
		this.parsingTaskFactory = parsingTaskFactory;
		// Created here from the parent span but only started in computeSafely, so the time spent
		// queued is not recorded.
		this.span = ObservabilityUtil.nextSpan(this.parentSpan, "DirectQuery aggregated query")
				.tag("dq-aggregate-query", this.runnableQuery.describe())
				.tag("database", "JDBC");
	}

	@Override
	protected void computeSafely() {
		// Started before computing, so both computation and preparation fall inside it.
		this.span.start();
		LOGGER.fine(() -> "Executing query : " + this.runnableQuery.describe());
		// Makes this task's span current, so the preparation span nests under it.
		try (Tracing.IScope scope = Tracing.newScope(this.span, this.parentSpan, this.traceContext)) {
			 // Kept on the task because the result callback needs it later to build parsing tasks.
			 this.computedQuery = this.queryComputer.compute(this.runnableQuery);

			final JdbcQueryExecutionTask queryTask = prepareQuery();

			// Raised before submission, so this task cannot complete before the submitted query
			// task is accounted for.
			addToPendingCount(1);
			this.queryTaskHandler.submit(queryTask);
		}
	}

	/**
	 * Wraps the query preparation into a span.
	 *
	 * @return the prepared query
	 */
	private JdbcQueryExecutionTask prepareQuery() {
		final Span prepareQuerySpan = ObservabilityUtil.nextSpan(span, "Jdbc query preparation");
		return ObservabilityUtil.supplyInSpan(prepareQuerySpan, this::doPrepareQuery);
	}

	/**
	 * Prepares the query.
	 *
	 * Gets the connection and prepare the query task.
	 *
	 * @return the prepared query
	 */
	private JdbcQueryExecutionTask doPrepareQuery() {
		final JdbcExecutableQuery executableQuery = this.computedQuery.getQuery();

		// Kept on the task so both completion paths can close it. If opening fails, the field
		// stays null.
		this.connectionHolder = openConnectionHolder();
		// Results add parsing children to this task, while a query failure goes straight to the
		// acceptor.
		return this.queryTaskHandler.build(
				this,
				this.connectionHolder,
				executableQuery,
				this::addResultProcessingChildren,
				this.acceptor::completeExceptionally);
	}

	/**
	 * Open connection.
	 * @return  the connection holder
	 */
	private IJdbcConnectionHolder openConnectionHolder() {
		// Heavy-load queries take their connection from a separate holder.
		if (this.runnableQuery.isHeavyLoadQuery()) {
			return this.connectionProvider.getHeavyLoadConnectionHolder();
		} else {
			return this.connectionProvider.getConnectionHolder();
		}
	}

	/**
	 * Adds task to process the query result.
	 * @param resultSetHolder the result set obtained from the query
	 */
	private void addResultProcessingChildren(ResultSetHolder resultSetHolder) {
		// Ended as soon as the tasks are built, so it measures only task construction, not the
		// parsing itself.
		final Span resultProcessingSpan = ObservabilityUtil.nextSpan(Tracing.getTracer().currentSpan(), "Jdbc result Processing").start();

		// Reopens the task's scope, because the one in computeSafely is closed once that method
		// returns.
		try (Tracing.IScope scope = Tracing.newScope(this.span, this.parentSpan, this.traceContext)) {
			final List<ResultSetConversionTask> tasks = this.parsingTaskFactory.buildParsingTasks(
					this,
					this.acceptor,
					resultSetHolder,
					this.computedQuery,
					this.runnableQuery);
			resultProcessingSpan.end();
			// All tasks are registered as children before any is forked, so none can finish
			// unregistered.
			tasks.forEach(this::addChild);
			QfsConcurrency.smartForkAll(tasks);
		}
	}

	@Override
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		// Runs after all children, so parsing is done with the result set before the connection is
		// closed. The holder is set because regular completion follows a successful preparation.
		super.onRegularCompletion(caller);
		this.acceptor.complete();
		this.connectionHolder.close();
		this.span.end();
	}

	@Override
	public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
		// The span is ended and the acceptor failed before the connection is released.
		this.span.error(ex).end();
		this.acceptor.completeExceptionally(ex);
		if (null != this.connectionHolder) {
			// Could be null if cancel occurs during connection opening
			this.connectionHolder.close();
		}
		return super.onExceptionalCompletion(ex, caller);
	}
}
