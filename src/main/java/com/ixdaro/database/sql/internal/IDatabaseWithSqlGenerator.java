package com.ixdaro.database.sql.internal;

import com.ixdaro.database.sql.internal.schema.IAggregateTableSqlGenerator;

/**
 * A database that can write the SQL queries creating and filling its aggregate tables.
 */
public interface IDatabaseWithSqlGenerator {

  /**
   * @return the generator of the SQL queries of the aggregate tables
   */
  IAggregateTableSqlGenerator getAggregateTableSqlQueryGenerator();
}
