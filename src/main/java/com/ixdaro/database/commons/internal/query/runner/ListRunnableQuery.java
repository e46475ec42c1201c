/*
 * Wraps a list query with its parameter map, a dictionarizedValues flag and an optional timeout.
 * toUnifiedApiQuery forwards the query, parameters and timeout to UnifiedApiQuery.from. describe
 * gives a one-line summary that includes the flag.
 */
package com.ixdaro.database.commons.internal.query.runner;

import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;

import java.time.Duration;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * {@link IRunnableQuery} wrapping a {@link ListQuery}.
 */
@EqualsAndHashCode
@ToString
@Getter
public class ListRunnableQuery implements IRunnableQuery {

  private final ListQuery query;
  private final Map<String, Object> parameters;
  /**
   * Not passed to the unified query. It is read through its getter and still takes part in the
   * generated equals, hashCode and toString.
   */
  private final boolean dictionarizedValues;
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
        + ", dictionarizedValues="
        + dictionarizedValues
        + ", timeout="
        + timeout
        + ")";
  }

  public ListRunnableQuery(
      ListQuery query,
      Map<String, Object> parameters,
      boolean dictionarizedValues,
      @Nullable Duration timeout) {
    super();
    this.query = query;
    this.parameters = parameters;
    this.dictionarizedValues = dictionarizedValues;
    this.timeout = timeout;
  }
}
