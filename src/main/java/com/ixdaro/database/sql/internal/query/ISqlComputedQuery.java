package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.commons.internal.query.IComputedQuery;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;

/**
 * Computed query for SQL databases.
 *
 */
public interface ISqlComputedQuery<T extends IExecutableQuery>
    extends IComputedQuery<SqlResolvedSelectionField, SqlResolvedAggregatedElement> {

  /**
   * Narrows the inherited result model to the SQL-specific type, so callers need no cast.
   */
  @Override
  SqlResultModel getResultModel();

  /**
   * Get the query to be executed on the driver.
   *
   * @return the query to be executed on the driver
   */
  T getQuery();
}
