/*
 * Holds an aggregate query with its parameter map, an optional timeout, a supplier of a result
 * tracker and a heavy-load flag, all exposed through Lombok getters. toUnifiedApiQuery hands only
 * the query, parameters and timeout to UnifiedApiQuery.from. The tracker supplier and the flag
 * stay on this object for callers to read.
 */
package com.ixdaro.database.commons.internal.query.runner;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * {@link IRunnableQuery} wrapping an {@link AggregateQuery}.
 */
@EqualsAndHashCode
@ToString
@Getter
public class AggregateRunnableQuery implements IRunnableQuery {

  private final AggregateQuery query;
  private final Map<String, Object> parameters;
  @Nullable
  private final Duration timeout;
  /**
   * Left out of toString but still used by the generated equals and hashCode, so two instances are
   * equal only when their suppliers compare equal.
   */
  @ToString.Exclude
  private final Supplier<? extends IRetrievalResultTracker> sizeTracker;
  private final boolean heavyLoadQuery;

  @Override
  public UnifiedApiQuery toUnifiedApiQuery() {
    return UnifiedApiQuery.from(getQuery(), getParameters(), getTimeout());
  }

  @Override
  public String describe() {
    // Uses query.describe() instead of the query's toString and leaves out the tracker supplier,
    // so this text can differ from the Lombok toString output.
    return getClass().getSimpleName()
        + "(query="
        + query.describe()
        + ", parameters="
        + parameters
        + ", timeout="
        + timeout
        + ", heavyLoadQuery="
        + heavyLoadQuery
        + ")";
  }

  public AggregateRunnableQuery(
      AggregateQuery query,
      Map<String, Object> parameters,
      @Nullable Duration timeout,
      Supplier<? extends IRetrievalResultTracker> sizeTracker,
      boolean heavyLoadQuery) {
    super();
    this.query = query;
    this.parameters = parameters;
    this.timeout = timeout;
    this.sizeTracker = sizeTracker;
    this.heavyLoadQuery = heavyLoadQuery;
  }
}
