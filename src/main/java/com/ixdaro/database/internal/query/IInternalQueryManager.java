package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.IQueryManager;

/** Internal query-manager API methods. */
public interface IInternalQueryManager extends IQueryManager {

  /**
   * Constructs a new prepared {@link GetByKeyQuery}.
   *
   * @param query The query to prepare.
   * @return The prepared query.
   */
  IPreparedGetByKeyQuery prepare(final GetByKeyQuery query);

  /**
   * Starts building an aggregate query step-by-step. Look at the methods in the interface returned
   * by this request to finish constructing the actual query.
   *
   * @return The query builder.
   */
  IAggregateQueryBuilder aggregateQuery();

  /**
   * Indicates whether the database supports custom partitioning on the given table.
   *
   * @param table The name of the table whose partitioning is to be checked.
   * @return A boolean indicating whether this database provider supports custom partitioning on the
   * provided table.
   */
  boolean supportsCustomQueryPartitioning(String table);
}
