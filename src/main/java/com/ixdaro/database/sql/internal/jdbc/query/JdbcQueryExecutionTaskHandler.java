package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ConnectorExecutorProvider;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;

import java.util.concurrent.CountedCompleter;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Builds and submits query execution tasks. Each task gets its own worker and completes on the
 * provider's fork join pool.
 */
public class JdbcQueryExecutionTaskHandler {

  private final JdbcQueryWorkerFactory executorFactory;

  private final ConnectorExecutorProvider executorProvider;

  /**
   * Get a new instance of {@link JdbcQueryExecutionTask}.
   *
   * @param parent parent task
   * @param connectionHolder connection holder to run the query
   * @param query query to run
   * @param regularCompletion actions on regular completion
   * @param exceptionalCompletion actions on exceptional completion
   * @return a new instance of {@link JdbcQueryExecutionTask}
   */
  public JdbcQueryExecutionTask build(
      final CountedCompleter<?> parent,
      final IJdbcConnectionHolder connectionHolder,
      final JdbcExecutableQuery query,
      final @Nullable Consumer<ResultSetHolder> regularCompletion,
      final @Nullable Consumer<Throwable> exceptionalCompletion) {
    // A fresh worker is built per task, so each task cancels only its own statement.
    final JdbcQueryWorker queryExecutor = this.executorFactory.build(connectionHolder, query);
    return new JdbcQueryExecutionTask(
        parent,
        query,
        queryExecutor,
        this.executorProvider.getForkJoinPool(),
        regularCompletion,
        exceptionalCompletion);
  }

  /**
   * Submit a {@link JdbcQueryExecutionTask} through the executor provider.
   *
   * @param queryTask a new {@link JdbcQueryExecutionTask}
   */
  public void submit(final JdbcQueryExecutionTask queryTask) {
    // A parent that waits on the task must raise its pending count before this call, as the cursor
    // task does, or the parent may complete first.
    this.executorProvider.submitTask(queryTask);
  }

  /**
   * Constructor.
   *
   * @param executorFactory query executor factory
   * @param executorProvider executor provider of executors for tasks
   */
  public JdbcQueryExecutionTaskHandler(
      JdbcQueryWorkerFactory executorFactory, ConnectorExecutorProvider executorProvider) {
    this.executorFactory = executorFactory;
    this.executorProvider = executorProvider;
  }
}
