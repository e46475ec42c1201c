package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.api.query.IAsyncResultAcceptor;
import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.runner.IRunnableQuery;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.cursor.JdbcCursorGenerator;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.ixdaro.tracing.impl.Tracing;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.store.query.ICursor;

import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;

import org.springframework.cloud.sleuth.Span;

/**
 * Task that produces a cursor for a {@link IRunnableQuery} using a {@link IJdbcConfiguration}
 * connection provider.
 *
 * @param <Q> {@link IRunnableQuery} type handled
 */
@SuppressWarnings({"rawtypes", "squid:S1948"})
public class JdbcCursorAcceptorRunnableQueryTask<Q extends IRunnableQuery>
    extends CancellableCountedCompleter<Void> {

  private static final Logger LOGGER =
      Logger.getLogger(JdbcCursorAcceptorRunnableQueryTask.class.getName());

  /** Supplied query to execute. */
  private final transient Q runnableQuery;
  /** Query computer. */
  private final transient JdbcRunnableQueryComputer queryComputer;
  /** Connection provider. */
  private final transient IJdbcConfiguration connectionProvider;
  /** Query task handler. */
  private final transient JdbcQueryExecutionTaskHandler queryTaskHandler;
  /** Consumer of the published result. */
  private final transient IAsyncResultAcceptor<ICursor> acceptor;
  /** Tracing span for an acceptor runnable query. */
  private final transient Span span;
  /** Factory of cursor generators. */
  private final transient JdbcCursorGeneratorFactory cursorGeneratorFactory;

  /** DB connection. */
  private transient IJdbcConnectionHolder connectionHolder;
  /** Computed query. Result from computation. */
  private transient ISqlComputedQuery<JdbcExecutableQuery> computedQuery;
  /** DirectQuery execution task. */
  private transient JdbcQueryExecutionTask queryTask;

  /**
   * Constructor.
   *
   * @param parent parent task
   * @param runnableQuery {@link IRunnableQuery} to execute
   * @param acceptor consumer of the result of the supplied query
   * @param queryComputer the {@link JdbcRunnableQueryComputer} in charge of building the query
   * @param connectionProvider provider of DB connections for the query execution
   * @param queryTaskHandler query task handler to spawn a task to execute the query
   * @param cursorGeneratorFactory factory of the cursor generators
   */
  public JdbcCursorAcceptorRunnableQueryTask(
      final CountedCompleter<?> parent,
      final Q runnableQuery,
      final IAsyncResultAcceptor<ICursor> acceptor,
      final JdbcRunnableQueryComputer queryComputer,
      final IJdbcConfiguration connectionProvider,
      final JdbcQueryExecutionTaskHandler queryTaskHandler,
      final JdbcCursorGeneratorFactory cursorGeneratorFactory) {
    super(parent);
    this.runnableQuery = runnableQuery;
    this.queryComputer = queryComputer;
    this.queryTaskHandler = queryTaskHandler;
    this.connectionProvider = connectionProvider;
    this.acceptor = acceptor;
    this.cursorGeneratorFactory = cursorGeneratorFactory;
    // The parent span is the tracer's current span on the thread that constructs this task, not on
    // the thread that later runs it.
    this.span =
        ObservabilityUtil.nextSpan(Tracing.getTracer().currentSpan(), "DirectQuery cursor query")
            .tag("database", "JDBC")
            .tag("dq-runnable-query", runnableQuery.describe());
  }

  // Runs the whole chain: compute the SQL, take a connection, build the execution task with this
  // task as its parent, then submit it. This task then stays pending until that child completes.
  @Override
  protected void computeSafely() {
    this.span.start();

    LOGGER.fine(() -> "Executing query : " + runnableQuery.describe());
    try (final Tracing.IScope ignored =
        Tracing.newScope(this.span, this.parentSpan, this.traceContext)) {

      // Compute the query
      this.computedQuery = this.queryComputer.compute(this.runnableQuery);

      // Preparation also takes the connection holder and keeps it in a field, so a later failure
      // can close it.
      this.queryTask = prepareQuery(this.computedQuery.getQuery());

      // Submit to pool
      this.addToPendingCount(1);

      // The pending count was raised by one before submitting, so this task cannot complete before
      // the child does. The child's completion releases it and triggers onRegularCompletion.
      queryTaskHandler.submit(queryTask);
    }
  }

  private JdbcQueryExecutionTask prepareQuery(JdbcExecutableQuery query) {
    final Span span = ObservabilityUtil.nextSpan(this.span, "Jdbc query preparation");

    return ObservabilityUtil.supplyInSpan(span, () -> doPrepareQuery(query));
  }

  private JdbcQueryExecutionTask doPrepareQuery(JdbcExecutableQuery query) {
    this.span.tag("sql-query", query.getSql());
    this.span.tag("sql-query-params", query.getParameters().toString());

    // The child gets no regular-completion hook, and a child failure goes straight to the acceptor
    // through completeExceptionally.
    this.connectionHolder = connectionProvider.getConnectionHolder();

    // Now get a task to run the query
    return queryTaskHandler.build(
        this, this.connectionHolder, query, null, this.acceptor::completeExceptionally);
  }

  @Override
  protected void onRegularCompletion(final CountedCompleter<?> caller) {
    // This is read only once the child has completed, so its response is set.
    final ResultSetHolder resultSet = this.queryTask.getRawResult();
    try (final Tracing.IScope ignored =
        Tracing.newScope(this.span, this.parentSpan, this.traceContext)) {
      // Post-process the retrieved results
      processResult(resultSet);
    }

    // The span is ended here only on the regular path; the exceptional path ends it in
    // onExceptionalCompletion.
    this.span.end();
  }

  /**
   * Converts the retrieved results into a {@link ICursor} using a {@link JdbcCursorGenerator} and
   * notifies the {@link IAsyncResultAcceptor} with this result.
   */
  private void processResult(ResultSetHolder resultSet) {
    final JdbcCursorGenerator cursorGenerator = this.cursorGeneratorFactory.build(computedQuery);
    cursorGenerator.generate(
        resultSet,
        c -> {
          // The acceptor is completed from inside the generator's callback, right after it
          // receives the cursor.
          this.acceptor.onResult(c);
          this.acceptor.complete();
        });
  }

  @Override
  public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
    this.span.error(ex).end();
    // This is null when the failure happened before a connection holder was obtained, for example
    // while computing the query.
    if (null != this.connectionHolder) {
      this.connectionHolder.close();
    }

    return super.onExceptionalCompletion(ex, caller);
  }
}
