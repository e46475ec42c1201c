package com.ixdaro.database.commons.internal;

import com.ixdaro.tracing.impl.Tracing;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.TraceContext;

/**
 * Utility class to use Observability messages.
 *
 */
public class ObservabilityUtil {

  public static final String SPAN_DATA_CONTRIBUTION = "Data contribution";
  public static final String SPAN_TIME_TRAVEL_FETCHING = "Fetch time of last remote update";
  public static final String SPAN_AGG_QUERY_TASK = "DirectQuery aggregated query";
  public static final String SPAN_MULTI_STEP_QUERY_TASK = "DirectQuery multi-step aggregated query";
  public static final String SPAN_LIST_QUERY = "DirectQuery list query";
  public static final String SPAN_DISTINCT_QUERY = "DirectQuery distinct query";
  public static final String SPAN_GET_BY_KEY_QUERY = "DirectQuery get-by-key query";
  public static final String SPAN_CURSOR_QUERY_TASK = "DirectQuery cursor query";
  public static final String SPAN_BIGQUERY_QUERY_TASK = "Bigquery query task";
  public static final String SPAN_BIGQUERY_JOB_INIT = "Bigquery job Creation";
  public static final String SPAN_BIGQUERY_JOB_EXEC = "Bigquery job Execution";
  public static final String SPAN_BIGQUERY_RESULT_PROCESSING = "Bigquery result Processing";
  public static final String SPAN_BIGQUERY_ARROW_STREAM_READING = "Arrow stream reading";
  public static final String SPAN_CLICKHOUSE_QUERY_COMPUTATION = "Clickhouse query computation";
  public static final String SPAN_CLICKHOUSE_QUERY_PREPARATION = "Clickhouse query preparation";
  public static final String SPAN_CLICKHOUSE_QUERY_TASK = "Clickhouse query task";
  public static final String SPAN_CLICKHOUSE_RESULT_PROCESSING = "Clickhouse result Processing";
  public static final String SPAN_JDBC_QUERY_COMPUTATION = "Jdbc query computation";
  public static final String SPAN_JDBC_QUERY_PREPARATION = "Jdbc query preparation";
  public static final String SPAN_JDBC_QUERY_EXECUTION_TASK = "Jdbc query execution task";
  public static final String SPAN_JDBC_QUERY_RESULT_PROCESSING = "Jdbc result Processing";
  public static final String SPAN_JDBC_QUERY_RESULT_READING = "Jdbc result set reading";

  public static final String TAG_DATABASE = "database";
  public static final String TAG_AGGREGATE_QUERY = "dq-aggregate-query";
  public static final String TAG_MULTI_STEP_AGG_QUERY = "dq-multi-step-aggregate-query";
  public static final String TAG_RUNNABLE_QUERY = "dq-runnable-query";
  public static final String TAG_LIST_QUERY = "dq-list-query";
  public static final String TAG_DISTINCT_QUERY = "dq-distinct-query";
  public static final String TAG_GET_BY_KEY_QUERY = "dq-get-by-key-query";
  public static final String TAG_SQL_QUERY_TEXT = "sql-query";
  public static final String TAG_SQL_QUERY_PARAMETERS = "sql-query-params";
  public static final String TAG_BIGQUERY_JOB_ID = "bigquery-job-id";
  public static final String TAG_BIGQUERY_JOB_STATUS = "bigquery-job-status";
  public static final String TAG_CLICKHOUSE_QUERY_ID = "clickhouse-query-id";
  public static final String TAG_CLICKHOUSE_STATS = "clickhouse-response-statistics";
  public static final String TAG_SNOWFLAKE_QUERY_ID = "snowflake-query-id";
  public static final String TAG_SNOWFLAKE_RESULTSET_COUNT = "snowflake-resultset-count";
  public static final String TAG_SNOWFLAKE_RESULTSET_STATS = "snowflake-resultset-statistics";

  private ObservabilityUtil() {}

  /**
   * Add Tracing specific tags in a copy of tags map to propagate the trace context.
   *
   * @param queryTags original tag
   * @return queryTags containing current tracing specific tags.
   */
  public static Map<String, String> propagateTraceInTags(final Map<String, String> queryTags) {
    final TraceContext traceContext = Tracing.getTraceContext();
    if (null == traceContext) {
      // no tracing active, nothing to propagate
      return queryTags;
    }
    // Copy the tags so the caller's map is never changed; the original map itself is returned only
    // when no trace context exists.
    final Map<String, String> newTags = new HashMap<>(queryTags);
    // Each ID is added only when non-null, so a missing parent_id leaves that key absent, or keeps
    // any value queryTags already had for it.
    propagateContextBaggage(newTags, "trace_id", traceContext::traceId);
    propagateContextBaggage(newTags, "span_id", traceContext::spanId);
    propagateContextBaggage(newTags, "parent_id", traceContext::parentId);
    return newTags;
  }

  /**
   * Add a context value in a tag if it exists.
   *
   * @param queryTags tags to modify
   * @param tag key of the value in the tags map
   * @param baggageSupplier supplier of the context value
   */
  private static void propagateContextBaggage(
      final Map<String, String> queryTags, final String tag, final Supplier<String> baggageSupplier) {
    // Null means skip, so absent context values never reach the tags as null entries.
    final String baggage = baggageSupplier.get();
    if (null != baggage) {
      queryTags.put(tag, baggage);
    }
  }

  /**
   * Creates a new span.
   *
   * @param parentSpan parent span.
   * @param name name of the created span.
   * @return the created span
   */
  public static Span nextSpan(@Nullable Span parentSpan, final String name) {
    // The span is only created and named here; the caller must start and end it, for example
    // through supplyInSpan or runInSpan.
    return Tracing.getTracer().nextSpan(parentSpan).name(name);
  }

  /**
   * Creates a new span and add all tags.
   *
   * @param parentSpan parent span.
   * @param name name of the created span.
   * @param tags tags to add to the span.
   * @return the created span
   */
  public static Span nextSpan(
      @Nullable Span parentSpan, final String name, final Map<String, String> tags) {
    // Same as the two-argument overload, then every map entry becomes a tag before the span is
    // started.
    final Span span = Tracing.getTracer().nextSpan(parentSpan).name(name);
    tags.forEach(span::tag);
    return span;
  }

  /**
   * Adds tags to the current Span.
   *
   * @param tags tags to add to the current span
   */
  public static void tagCurrentSpan(final Map<String, String> tags) {
    // Does nothing when no span is current, so callers need not check for an active trace.
    final Span span = Tracing.getTracer().currentSpan();
    if (null != span) {
      tags.forEach(span::tag);
    }
  }

  /**
   * Run this supplier in a span.
   *
   * <p>this must be used on {@link java.util.concurrent.ForkJoinTask} to get context propagation
   * and correct spans. otherwise this will break the span tree.
   *
   * @param span span to start
   * @param supplier supplier to execute
   * @param <T> return type of the supplier.
   * @return Result of the supplier execution.
   */
  public static <T> T supplyInSpan(final Span span, final Supplier<T> supplier) {
    // Started here and ended in finally, so the span closes on both normal return and failure.
    span.start();
    try {
      return supplier.get();
    } catch (final Exception ex) {
      span.error(ex);
      throw ex;
    } finally {
      span.end();
    }
  }

  /**
   * Run runnable in a span.
   *
   * <p>This must be used on {@link java.util.concurrent.ForkJoinTask} to get context propagation
   * and correct spans. otherwise this will break the span tree.
   *
   * @param span span to start
   * @param runnable runnable to execute
   */
  public static void runInSpan(final Span span, final Runnable runnable) {
    // Same start, error and end handling as supplyInSpan, for work without a result.
    span.start();
    try {
      runnable.run();
    } catch (final Exception ex) {
      span.error(ex);
      throw ex;
    } finally {
      span.end();
    }
  }
}
