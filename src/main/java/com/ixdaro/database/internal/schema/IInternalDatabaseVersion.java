package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;

/** Internal operations of an {@link IDatabaseVersion}. */
public interface IInternalDatabaseVersion extends IDatabaseVersion {

  @Override
  IInternalQueryRunner getQueryRunner();

  @Override
  IInternalQueryManager getQueryManager();

  /** Marks this version as used, so that it is kept. */
  void mark();

  /** Releases a mark set by {@link #mark()}. */
  void unmark();

  /**
   * Returns the memory statistics of a table in this version.
   *
   * @param tableName the name of the table
   * @return the statistics
   */
  IMemoryStatistic getMemoryStatisticsForTable(String tableName);
}
