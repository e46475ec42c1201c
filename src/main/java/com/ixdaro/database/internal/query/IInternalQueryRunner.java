package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IQueryRunner;

/**
 * Interface capable of running prepared query as well as doing prepared query manipulation that
 * require the connection to the database.
 */
public interface IInternalQueryRunner extends IQueryRunner {

  /**
   * Returns the maximum partition ID in the query result.
   *
   * @param query The query to run.
   * @return The maximum partition ID.
   */
  int getMaxPartitionId(final IPreparedAggregateQuery query);

  /**
   * Runs the provided query.
   *
   * @param query The query to run.
   * @return The runner.
   */
  IAggregateQueryBuilder.IAggregateQueryRunner aggregateQuery(final AggregateQuery query);

  /**
   * Runs the provided query.
   *
   * @param query The query to run.
   * @return The runner.
   */
  IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(
      final IPreparedAggregateQuery query);

  /**
   * Casts the query to the provided type. Will throw an {@link IllegalArgumentException} if the
   * query is not an instance of the class provided.
   *
   * @param query      The query to cast.
   * @param queryClazz The class expected.
   * @param <ApiT>     The base class type of the query.
   * @param <T>        The actual (or desired for downcast) query class.
   * @return The cast query.
   */
  static <ApiT, T extends ApiT> T cast(final ApiT query, final Class<T> queryClazz) {
    // Any subtype of queryClazz passes, since isInstance accepts any assignable runtime type.
    if (queryClazz.isInstance(query)) {
      return queryClazz.cast(query);
    }

    // The message names both the expected class and the runtime class that was actually received.
    throw new IllegalArgumentException(
        "This API internally produces queries of type "
            + queryClazz.getName()
            + " and expects such classes, but an instance of "
            + query.getClass()
            + " was given.");
  }
}
