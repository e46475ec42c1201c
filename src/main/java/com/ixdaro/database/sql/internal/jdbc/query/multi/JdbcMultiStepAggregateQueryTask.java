/*
 * Runs an aggregate query over JDBC in two steps: a distinct pre-query lists the value
 * combinations of the clustering fields, then one aggregate sub-query per returned row is forked
 * as a child task. computeSafely resolves the split fields, computes the pre-query and submits it.
 * The execution task then calls processPreQueryResult, which turns the rows into slice queries and
 * forks them. The pre-query connection is taken in doPrepareQuery and kept in a field until this
 * task completes, when it is closed and the acceptor is told the outcome.
 */
package com.ixdaro.database.sql.internal.jdbc.query.multi;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.commons.internal.query.runner.DistinctRunnableQuery;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.cursor.JdbcCursorGenerator;
import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcAggregateRunnableQueryTask;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcAggregateRunnableQueryTaskFactory;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcExecutableQuery;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryExecutionTask;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryExecutionTaskHandler;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcRunnableQueryComputer;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetHolder;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.ixdaro.database.sql.internal.query.multi.MultiStepQueryUtil;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.tracing.impl.Tracing;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.store.query.ICursor;
import com.selsaren.util.impl.QfsConcurrency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.cloud.sleuth.Span;

public class JdbcMultiStepAggregateQueryTask extends CancellableCountedCompleterWithChildren<Void> {
	private static final Logger LOGGER = Logger
			.getLogger(JdbcMultiStepAggregateQueryTask.class.getName());

	private final transient ASqlDataVersion version;
	private final transient AggregateRunnableQuery initialRunnableQuery;
	private final transient JdbcRunnableQueryComputer queryComputer;
	private final transient IJdbcConfiguration connectionProvider;
	private final transient JdbcQueryExecutionTaskHandler queryTaskHandler;

	private final transient IPartitionedAggregateResultAcceptor acceptor;
	private final transient IResultSetReaderFactory resultSetReaderFactory;
	private final transient JdbcAggregateRunnableQueryTaskFactory aggregateQueryTaskFactory;
	private final transient Span span;

	/**
	 * Stays null until doPrepareQuery runs, so a failure that happens earlier reaches
	 * onExceptionalCompletion with no connection to close.
	 */
	private transient IJdbcConnectionHolder preQueryConnectionHolder;

	/**
	 * Used both to build the pre-query and to map each pre-query row onto sub-queries, so it must
	 * be set before either step.
	 */
	private transient List<FieldPath> splitFieldPaths;

	/**
	 * Kept after submission because readResultSet builds its cursor from it, which makes row
	 * decoding follow the pre-query's own columns.
	 */
	private transient ISqlComputedQuery<JdbcExecutableQuery> computedPreQuery;

	public JdbcMultiStepAggregateQueryTask(final CountedCompleter<?> parent,
			final ASqlDataVersion version,
			final AggregateRunnableQuery query,
			final IPartitionedAggregateResultAcceptor acceptor,
			final JdbcRunnableQueryComputer queryComputer,
			final IJdbcConfiguration connectionProvider,
			final JdbcQueryExecutionTaskHandler queryTaskHandler,
			final IResultSetReaderFactory resultSetReaderFactory,
			final JdbcAggregateRunnableQueryTaskFactory aggregateQueryTaskFactory) {
		super(parent);
		this.version = version;
		this.initialRunnableQuery = query;
		this.acceptor = acceptor;
		this.queryComputer = queryComputer;
		this.connectionProvider = connectionProvider;
		this.queryTaskHandler = queryTaskHandler;
		this.aggregateQueryTaskFactory = aggregateQueryTaskFactory;

		this.resultSetReaderFactory = resultSetReaderFactory;

		// The span is a child of the inherited parent span and is tagged with the query
		// description; computeSafely starts it and whichever completion handler runs ends it.
		this.span = ObservabilityUtil.nextSpan(
				this.parentSpan,
				"DirectQuery multi-step aggregated query",
				query.getQuery().getQueryTags())
				.tag("database", "JDBC")
				.tag("dq-multi-step-aggregate-query", query.describe());
	}

	@Override
	protected void computeSafely() throws Throwable {
		this.span.start();
		LOGGER.fine(() -> "Executing aggregate query : " + this.initialRunnableQuery.describe());
		try (final var $ = Tracing.newScope(this.span, this.parentSpan, this.traceContext)) {
			// Must come first: computePreQuery reads this field when it builds the distinct query.
			this.splitFieldPaths =
					MultiStepQueryUtil.resolveClusteringFields(
							this.initialRunnableQuery.getQuery(),
							this.version);

			this.computedPreQuery = this.computePreQuery();

			final JdbcQueryExecutionTask preQueryTask = this.prepareQuery();
			// The pre-query task is added as a child before it is handed to the handler, so it is
			// tracked from the moment it can run.
			this.addChild(preQueryTask);
			this.queryTaskHandler.submit(preQueryTask);
		}
	}

	@Override
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		// Once every child has finished, the acceptor is completed first, then the pre-query
		// connection is released and the span is closed.
		super.onRegularCompletion(caller);
		this.acceptor.complete();
		this.preQueryConnectionHolder.close();
		this.span.end();
	}

	@Override
	public boolean onExceptionalCompletion(
			final Throwable ex,
			final CountedCompleter<?> caller) {
		// No null check is needed on the span here, but the connection may not exist yet, for
		// example when resolving the clustering fields or computing the pre-query throws.
		this.span.error(ex).end();
		this.acceptor.completeExceptionally(ex);
		if (null != this.preQueryConnectionHolder) {
			this.preQueryConnectionHolder.close();
		}
		return super.onExceptionalCompletion(ex, caller);
	}

	private ISqlComputedQuery<JdbcExecutableQuery> computePreQuery() {
		final DistinctRunnableQuery runnableQuery = MultiStepQueryUtil.preparePreQuery(
				this.version,
				this.initialRunnableQuery,
				this.splitFieldPaths);
		return this.queryComputer.compute(runnableQuery);
	}

	private JdbcQueryExecutionTask prepareQuery() {
		final Span prepareQuerySpan = ObservabilityUtil.nextSpan(this.span, "Jdbc query preparation");
		return ObservabilityUtil.supplyInSpan(prepareQuerySpan, this::doPrepareQuery);
	}

	private JdbcQueryExecutionTask doPrepareQuery() {
		// The connection is obtained inside the preparation span and stored, because closing is
		// left to the completion handlers rather than to this method.
		this.preQueryConnectionHolder = this.connectionProvider.getConnectionHolder();
		// On success the execution task calls processPreQueryResult with the rows; on failure it
		// forwards the error straight to the acceptor.
		return this.queryTaskHandler.build(
				this,
				this.preQueryConnectionHolder,
				this.computedPreQuery.getQuery(),
				this::processPreQueryResult,
				this.acceptor::completeExceptionally);
	}

	private void processPreQueryResult(final ResultSetHolder result) {
		final List<AggregateRunnableQuery> subQueries = this.computeSubQueries(result);

		// Sub-queries are built first; only creating and forking the tasks runs inside the
		// restored tracing scope. An empty pre-query result yields no sub-tasks and nothing is
		// forked.
		try (final var $ = Tracing.newScope(this.span, this.parentSpan, this.traceContext)) {
			final List<JdbcAggregateRunnableQueryTask> subTasks =
					subQueries.stream().map(this::createSubTask).collect(Collectors.toUnmodifiableList());
			// Each sub-task is added as a child before any fork, so this task cannot complete
			// while some are still unregistered.
			subTasks.forEach(this::addChild);
			QfsConcurrency.smartForkAll(subTasks);
		}
	}

	private JdbcAggregateRunnableQueryTask createSubTask(
			final AggregateRunnableQuery aggregateRunnableQuery) {
		return this.aggregateQueryTaskFactory.build(this, aggregateRunnableQuery);
	}

	private List<AggregateRunnableQuery> computeSubQueries(final ResultSetHolder preQueryResult) {
		final List<AggregateRunnableQuery> queries = new ArrayList<>();
		try (final ICursor cursor = this.readResultSet(preQueryResult)) {
			// Each row gives one sub-query made from the initial query, the split fields and that
			// row's values in column order; for example split fields [a, b] and row (x, 1) give
			// the slice (x, 1).
			cursor.forEach(values -> queries.add(MultiStepQueryUtil.createQueryOnSlice(
					this.initialRunnableQuery,
					this.splitFieldPaths,
					Arrays.asList(values.toTuple()))));
		} finally {
			// The result set is closed in finally, so it is released even when reading a row or
			// building a slice query throws.
			preQueryResult.closeIfNotClosed();
		}

		// The limit is checked only after all rows are read: a pre-query returning N rows yields N
		// sub-queries, and N is compared with the configured maximum.
		MultiStepQueryUtil.ensureNumberOfSubQueriesIsAcceptable(
				queries,
				this.version.getConfiguration().getSettings().maxSubQueriesAllowedInMultiStepsQuery());

		return queries;
	}

	private ICursor readResultSet(final ResultSetHolder preQueryResult) {
		return new JdbcCursorGenerator(
				this.computedPreQuery,
				this.resultSetReaderFactory,
				false)
				.generate(preQueryResult);
	}
}
