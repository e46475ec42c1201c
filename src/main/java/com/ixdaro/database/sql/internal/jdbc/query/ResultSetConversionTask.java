/*
 * Reads a JDBC result set as a cancellable counted-completer task and pushes aggregate results,
 * partition by partition, to an acceptor. When the task runs, computeSafely fetches the result set
 * from the supplier and lets the converter consume it. Each batch of partition results is
 * forwarded to the acceptor. A span is started when the work begins and ended by whichever
 * completion hook fires, and the exceptional hook records the error first.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.QueryExceptionUtil;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.sql.internal.query.IExecutableQuery;
import com.ixdaro.database.sql.internal.query.model.SqlQueryUtil;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;

import java.sql.ResultSet;
import java.util.concurrent.CountedCompleter;
import java.util.function.Supplier;

import org.springframework.cloud.sleuth.Span;

/**
 * Recursive task to convert a {@link ResultSet} into aggregate query results.
 */
public class ResultSetConversionTask extends CancellableCountedCompleter<Void> {

  private static final long serialVersionUID = 20210420L;

  /**
   * These fields are marked transient, so they are left out when the task itself is serialized.
   */
  private final transient IExecutableQuery query;
  private final transient IPartitionedAggregateResultAcceptor acceptor;
  /**
   * The supplier delays opening the result set until the task actually runs.
   */
  private final transient Supplier<ResultSet> resultSetSupplier;
  private final transient ResultSetToAggregateQueryResultConverter resultSetConverter;
  private final transient Span span;

  public ResultSetConversionTask(
      CountedCompleter<?> completer,
      IExecutableQuery query,
      IPartitionedAggregateResultAcceptor acceptor,
      Supplier<ResultSet> resultSetSupplier,
      ResultSetToAggregateQueryResultConverter resultSetConverter) {
    super(completer);
    this.query = query;
    this.acceptor = acceptor;
    this.resultSetSupplier = resultSetSupplier;
    this.resultSetConverter = resultSetConverter;
    this.span =
        ObservabilityUtil.nextSpan(parentSpan, "Jdbc result set reading");
  }

  @Override
  public void computeSafely() {
    // The span is started here rather than in the constructor, so its timing covers the task's
    // execution and not the time it spent queued.
    this.span.start();
    try {
      SqlQueryUtil.consumeResultSet(
          resultSetSupplier.get(),
          resultSet -> {
            resultSetConverter.appendResultSet(resultSet);
            // After each append, whatever partition results the converter holds are passed to the
            // acceptor one by one.
            resultSetConverter.getResultsByPartition().forEach(acceptor::onResult);
          });
    } catch (Exception e) {
      // The wrapped exception carries the query for context. Throwing it drives the task into
      // exceptional completion, where the span is ended.
      throw QueryExceptionUtil.wrapResultProcessingException(query, e);
    }
  }

  @Override
  protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
    // The span is ended before the parent's completion logic runs, so it closes before completion
    // propagates to the completer.
    span.end();
    super.onRegularCompletion(caller);
  }

  @Override
  public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
    // The error is recorded and the span ended. Returning the parent's result keeps the default
    // propagation to the completer.
    span.error(ex).end();
    return super.onExceptionalCompletion(ex, caller);
  }
}
