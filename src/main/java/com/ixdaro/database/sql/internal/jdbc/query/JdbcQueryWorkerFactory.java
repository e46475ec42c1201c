package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ConnectorExecutorProvider;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;

/** Factory of {@link JdbcQueryWorker} using the executors of a {@link ConnectorExecutorProvider}. */
public class JdbcQueryWorkerFactory {

  /** Implementation of statements preparator. */
  private final AJdbcStatementPreparator preparator;

  /**
   * Supplies the executor that runs each worker's query.
   */
  private final ConnectorExecutorProvider executorProvider;

  /**
   * Build a {@link JdbcQueryWorker} to execute the {@link JdbcExecutableQuery} with a {@link
   * IJdbcConnectionHolder}.
   *
   * @param connectionHolder connection holder to run the query
   * @param query query run with the connection
   * @return the query worker
   */
  public JdbcQueryWorker build(
      final IJdbcConnectionHolder connectionHolder, final JdbcExecutableQuery query) {
    // The executor is taken from the provider each time a worker is built, while a single
    // statement preparator is shared by every worker.
    return new JdbcQueryWorker(
        this.executorProvider.getExecutor(), this.preparator, connectionHolder, query);
  }

  /**
   * Constructor.
   *
   * @param preparator a preparator for Jdbc statements using a {@link IJdbcConnectionHolder}.
   * @param executorProvider provider of the executors of the workers
   */
  public JdbcQueryWorkerFactory(
      AJdbcStatementPreparator preparator, ConnectorExecutorProvider executorProvider) {
    this.preparator = preparator;
    this.executorProvider = executorProvider;
  }
}
