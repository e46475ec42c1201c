package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Factory of the tasks parsing the results of JDBC queries. The results are read through a
 * {@link ResultSetAdapter} built from the supplied {@link IResultSetReaderFactory}.
 */
public class JdbcParsingTaskFactory {

  /** Reader to use. */
  private final IResultSetReaderFactory readerFactory;

  public List<ResultSetConversionTask> buildParsingTasks(
      CountedCompleter<?> parent,
      IPartitionedAggregateResultAcceptor acceptor,
      ResultSetHolder resultSet,
      ISqlComputedQuery<JdbcExecutableQuery> query,
      AggregateRunnableQuery runnableQuery) {
    // This always returns a single conversion task for the whole result set. The holder is bound
    // now, but its result set is only fetched when the task reads it.
    return List.of(
        new ResultSetConversionTask(
            parent,
            query.getQuery(),
            acceptor,
            resultSet::getResultSet,
            getResultSetConverter(query, runnableQuery)));
  }

  protected ResultSetToAggregateQueryResultConverter getResultSetConverter(
      ISqlComputedQuery<JdbcExecutableQuery> query, AggregateRunnableQuery runnableQuery) {
    // Chunk size, size tracker and partition lookup come from the aggregate query. A new
    // ResultSetAdapter wraps each result set handed to the converter.
    return new ResultSetToAggregateQueryResultConverter(
        query.getResultModel(),
        runnableQuery.getQuery().getChunkSize(),
        runnableQuery.getSizeTracker(),
        runnableQuery.getQuery().getPartitioning()::getPartitionId,
        resultSet -> new ResultSetAdapter(resultSet, this.readerFactory));
  }

  /**
   * Constructor.
   *
   * @param readerFactory Factory of the reader used to parse the results.
   */
  public JdbcParsingTaskFactory(final IResultSetReaderFactory readerFactory) {
    this.readerFactory = readerFactory;
  }
}
