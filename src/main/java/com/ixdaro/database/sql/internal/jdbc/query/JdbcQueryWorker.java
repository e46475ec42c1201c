package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Runs one query. The statement is kept after preparation so another thread can cancel it.
 */
public class JdbcQueryWorker {

  /** Executor of the query worker. */
  private final Executor executor;

  /** Preparator of the JDBC statements. */
  private final AJdbcStatementPreparator preparator;

  /** Connection to execute the query on. */
  private final IJdbcConnectionHolder connectionHolder;

  /** Query to run. */
  private final JdbcExecutableQuery query;

  /** Prepared statement from the execution. */
  private volatile PreparedStatement statement = null;

  /**
   * Run a {@link #query} with a {@link #connectionHolder}.
   *
   * @return result set from the worker
   */
  public CompletableFuture<ResultSetHolder> execute() {
    CompletableFuture<ResultSetHolder> future =
        CompletableFuture.supplyAsync(
            () -> {
              try {
                Connection connection = this.connectionHolder.getOrOpenConnection();
                this.statement = this.preparator.prepareStatement(this.query, connection);
                return new ResultSetHolder(this.statement.executeQuery(), this.connectionHolder);
              } catch (SQLException e) {
                // Wrapping in CompletionException makes the future complete exceptionally, with
                // the IxdaRoRuntimeException as its cause.
                throw new CompletionException(new IxdaRoRuntimeException(e));
              }
            },
            this.executor);
    // The timeout is applied with millisecond precision. Reaching it only completes the future
    // exceptionally; the statement keeps running until cancelled.
    if (this.query.getTimeout() != null) {
      // Complete the future exceptionally once the query timeout has elapsed
      future.orTimeout(this.query.getTimeout().toMillis(), TimeUnit.MILLISECONDS);
    }
    return future;
  }

  public void interruptStatement() {
    // The statement is null until the executor thread has prepared it, so an earlier interruption
    // cancels nothing.
    if (this.statement != null) {
      JdbcQueryUtil.interruptStatement(this.statement);
    }
  }

  /**
   * Constructor.
   *
   * @param executor executor
   * @param preparator preparator
   * @param connectionHolder connection holder
   * @param query query
   */
  public JdbcQueryWorker(
      final Executor executor,
      final AJdbcStatementPreparator preparator,
      final IJdbcConnectionHolder connectionHolder,
      final JdbcExecutableQuery query) {
    this.executor = executor;
    this.preparator = preparator;
    this.connectionHolder = connectionHolder;
    this.query = query;
  }
}
