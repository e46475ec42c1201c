/*
 * Executes one JDBC query as a counted-completer task. computeSafely starts the worker's
 * asynchronous execution and adds a pending count, so the task stays open until the future's
 * callback finishes. That callback stores the result or turns the failure into an interruption,
 * then completes the task inside its fork-join pool. Regular completion hands the stored
 * ResultSetHolder to the optional regularCompletion callback, and exceptional completion hands the
 * error to the optional exceptionalCompletion callback.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.tracing.impl.Tracing;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.util.impl.QfsConcurrency;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.springframework.cloud.sleuth.Span;

/** Task executing a {@link JdbcExecutableQuery} through a {@link JdbcQueryWorker}. */
public class JdbcQueryExecutionTask extends CancellableCountedCompleter<ResultSetHolder> {

  /** Class logger. */
  private static final Logger LOGGER = Logger.getLogger(JdbcQueryExecutionTask.class.getName());

  /** Query worker. */
  private final transient JdbcQueryWorker queryWorker;

  /** JDBC query to execute. */
  private final transient JdbcExecutableQuery jdbcQuery;

  /** Fork join pool attached to this task. */
  private final transient ForkJoinPool forkJoinPool;

  /** Regular completion behavior of the task. */
  private final transient Consumer<ResultSetHolder> regularCompletion;

  /** Exceptional completion behavior of the task. */
  private final transient Consumer<Throwable> exceptionalCompletion;

  /** Tracing span for a query task. */
  private final transient Span span;

  /** Executed query response. */
  private transient ResultSetHolder response;

  /**
   * Constructor.
   *
   * @param parent parent task
   * @param sqlQuery sql query to execute
   * @param queryWorker query worker in charge of the execution
   * @param forkJoinPool fornJoinPool used
   * @param regularCompletion behavior on regular completion
   * @param exceptionalCompletion behavior on exceptional completion
   */
  public JdbcQueryExecutionTask(
      final CountedCompleter<?> parent,
      final JdbcExecutableQuery sqlQuery,
      final JdbcQueryWorker queryWorker,
      final ForkJoinPool forkJoinPool,
      final @Nullable Consumer<ResultSetHolder> regularCompletion,
      final @Nullable Consumer<Throwable> exceptionalCompletion) {
    super(parent);
    this.queryWorker = queryWorker;
    this.jdbcQuery = sqlQuery;
    this.forkJoinPool = forkJoinPool;
    this.regularCompletion = regularCompletion;
    this.exceptionalCompletion = exceptionalCompletion;
    this.span = ObservabilityUtil.nextSpan(this.parentSpan, "Jdbc query execution task");
  }

  @Override
  protected void computeSafely() throws Throwable {
    this.span.start();

    // Without this extra count the task would complete as soon as computeSafely returns, before
    // the query result exists; the completeInPool call in the callback pairs with it.
    addToPendingCount(1);

    LOGGER.fine(() -> "Executing query : " + this.jdbcQuery);
    final CompletableFuture<ResultSetHolder> future = this.queryWorker.execute();
    this.getInterruptor()
        .registerCallbackOnInterruption(
            () -> {
              // Cancels the statement unless the future already finished normally; a failed
              // future, for example one timed out by orTimeout, can still have a running statement
              // to cancel.
              if (!future.isDone() || future.isCompletedExceptionally()) {
                this.queryWorker.interruptStatement();
                future.cancel(false);
              }
            });

    future.whenComplete(
        (r, ex) -> {
          if (ex == null) {
            // Kept for getRawResult; on failure it stays null.
            this.response = r;
          } else {
            try {
              Exception processedException =
                  JdbcQueryUtil.enrichQueryExecutionException(ex, this.jdbcQuery);
              LOGGER.log(Level.WARNING, processedException.getMessage(), processedException);
              // The enriched exception is a TimeoutException when a timeout is in the cause chain,
              // and otherwise a runtime exception naming the query.
              this.getInterruptor().interrupt(processedException);
            } catch (Exception handlingException) {
              LOGGER.log(
                  Level.WARNING,
                  () ->
                      "Exception handling exception : handledException= "
                          + ex
                          + "handlingException= "
                          + handlingException);
            }
          }
          // Runs after either branch, so the extra pending count is released.
          QfsConcurrency.completeInPool(this.forkJoinPool, this);
        });
  }

  @Override
  public ResultSetHolder getRawResult() {
    return this.response;
  }

  @Override
  protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
    super.onRegularCompletion(caller);
    if (this.regularCompletion != null) {
      // Both callbacks are nullable; the regular one receives the stored response inside this
      // task's tracing scope.
      try (final Tracing.IScope ignored =
          Tracing.newScope(span, this.parentSpan, this.traceContext)) {
        regularCompletion.accept(this.getRawResult());
      }
    }
    this.span.end();
  }

  @Override
  public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
    this.span.error(ex).end();
    if (exceptionalCompletion != null) {
      exceptionalCompletion.accept(ex);
    }
    // Returning true lets CountedCompleter propagate the exception to the parent completer.
    return true;
  }
}
