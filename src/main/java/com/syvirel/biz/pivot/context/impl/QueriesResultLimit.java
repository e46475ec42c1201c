package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IQueriesResultLimit;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.biz.pivot.query.aggregates.impl.RetrievalResultTracker;

import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * Class storing the limits to apply to query results for a query session.
 * </p>
 * <p>
 * The intermediate limit is the maximum number of results that can be retrieved from an intermediate step of query
 * processing.
 * </p>
 * <p>
 * The transient limit is the maximum number of results that can simultaneously exist in memory during
 * all query steps.
 * </p>
 */
public class QueriesResultLimit extends AContextValue implements IQueriesResultLimit {

  private static final long serialVersionUID = 50904L;

  /**
   * Intermediate limit, see class documentation for maximum size semantics.
   */
  protected int intermediateLimit = DEFAULT_INTERMEDIATE_LIMIT;
  /**
   * Transient limit, see class documentation for maximum size semantics.
   */
  protected long transientLimit = DEFAULT_TRANSIENT_LIMIT;

  /**
   * Leaves the field defaults in place, which are the same values defaultLimit() passes
   * explicitly.
   */
  private QueriesResultLimit() {
  }

  /**
   * @param intermediateLimit
   *          the maximum number of results that can be retrieved from an intermediate step of query processing.
   * @param transientLimit
   *          the maximum number of results that can simultaneously exist in memory during all query
   *          steps.
   */
  public QueriesResultLimit(int intermediateLimit, long transientLimit) {
    // No validation: zero or negative limits are stored as given.
    this.intermediateLimit = intermediateLimit;
    this.transientLimit = transientLimit;
  }

  /**
   * Creates the no limit values
   */
  public static QueriesResultLimit withoutLimit() {
    // Maximum values stand for no limit. The translator maps -1 to these same values.
    return withLimit(Integer.MAX_VALUE, Long.MAX_VALUE);
  }

  /**
   * Creates the default query result limits
   */
  public static QueriesResultLimit defaultLimit() {
    return withLimit(DEFAULT_INTERMEDIATE_LIMIT, DEFAULT_TRANSIENT_LIMIT);
  }

  /**
   * Creates query result limits with the uniform limits for all query steps
   *
   * @param limit
   *          the limit used both as intermediate and transient limit
   */
  public static QueriesResultLimit withLimit(int limit) {
    // The int is widened to long, so both limits are equal.
    return withLimit(limit, limit);
  }

  /**
   * Creates query result limits
   *
   * @param intermediateLimit
   *          the maximum number of results that can be retrieved from an intermediate step of query processing.
   * @param transientLimit
   *          the maximum number of results that can simultaneously exist in memory during all query
   *          steps.
   */
  public static QueriesResultLimit withLimit(int intermediateLimit, long transientLimit) {
    return new QueriesResultLimit(intermediateLimit, transientLimit);
  }

  @Override
  public Class<? extends IContextValue> getContextInterface() {
    return IQueriesResultLimit.class;
  }

  public int getIntermediateLimit() {
    return this.intermediateLimit;
  }

  public long getTransientLimit() {
    return this.transientLimit;
  }

  /**
   * @param intermediateLimit
   *          the maximum number of results that can be retrieved from an intermediate step of query processing
   */
  public void setIntermediateLimit(int intermediateLimit) {
    this.intermediateLimit = intermediateLimit;
  }

  /**
   * @param transientLimit
   *          the maximum number of results that can simultaneously exist in memory during all query
   *          steps
   */
  public void setTransientLimit(long transientLimit) {
    this.transientLimit = transientLimit;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Both fields are mixed in, matching the fields compared in equals.
    result = prime * result + Long.hashCode(this.transientLimit);
    result = prime * result + this.intermediateLimit;
    return result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null) {
      return false;
    }
    // Exact class comparison, so a subclass instance is never equal to this class.
    if (getClass() != object.getClass()) {
      return false;
    }
    QueriesResultLimit other = (QueriesResultLimit) object;
    if (this.intermediateLimit != other.intermediateLimit) {
      return false;
    }
    return this.transientLimit == other.transientLimit;
  }

  @Override
  public String toString() {
    return "QueriesResultLimit [transientLimit=" + transientLimit + ", intermediateLimit="
        + intermediateLimit + "]";
  }

  @Override
  public IQueriesResultLimit clone() {
    // A shallow copy is enough because both fields are primitives.
    return (QueriesResultLimit) super.clone();
  }

  /**
   * Makes the given limits into a {@link IRetrievalResultTracker}.
   *
   * @param configuration
   *          the limits to use.
   * @return the created tracker.
   */
  public static IRetrievalResultTracker intoTracker(IQueriesResultLimit configuration) {
    // Each call builds an independent tracker starting from zero. The limits are read once, so
    // later setter calls do not reach an existing tracker.
    return new RetrievalResultTracker(configuration.getIntermediateLimit(), configuration.getTransientLimit(), 0,
        new AtomicLong(0L));
  }
}
