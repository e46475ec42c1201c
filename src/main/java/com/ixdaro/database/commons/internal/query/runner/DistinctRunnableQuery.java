/*
 * Pairs a distinct query with its parameter map and an optional timeout. toUnifiedApiQuery
 * forwards all three to UnifiedApiQuery.from, and describe builds a one-line summary from the
 * query's own describe text.
 */
package com.ixdaro.database.commons.internal.query.runner;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;

import java.time.Duration;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * {@link IRunnableQuery} wrapping a {@link DistinctQuery}.
 */
@EqualsAndHashCode
@ToString
@Getter
public class DistinctRunnableQuery implements IRunnableQuery {

  private final DistinctQuery query;
  private final Map<String, Object> parameters;
  /**
   * May be null; it is passed on unchanged to the unified query and shows as null in the describe
   * output.
   */
  @Nullable private final Duration timeout;

  @Override
  public UnifiedApiQuery toUnifiedApiQuery() {
    return UnifiedApiQuery.from(getQuery(), getParameters(), getTimeout());
  }

  @Override
  public String describe() {
    return getClass().getSimpleName()
        + "(query="
        + query.describe()
        + ", parameters="
        + parameters
        + ", timeout="
        + timeout
        + ")";
  }

  public DistinctRunnableQuery(
      DistinctQuery query, Map<String, Object> parameters, @Nullable Duration timeout) {
    super();
    this.query = query;
    this.parameters = parameters;
    this.timeout = timeout;
  }
}
