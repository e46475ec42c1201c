package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;

import java.util.HashMap;
import java.util.Map;

/** Internal operations of an {@link IDatabase}. */
public interface IInternalDatabase extends IDatabase {

  @Override
  IInternalQueryManager getQueryManager();

  /**
   * Returns the accessor of the versions of this database.
   *
   * @return the version accessor
   */
  IVersionAccessor getVersionAccessor();

  /**
   * Returns the manager of the transactions changing the data.
   *
   * @return the data transaction manager
   */
  IDataTransactionManager<? extends IInternalDatabaseVersion> getDataTransactionManager();

  /**
   * Returns the memory statistics of this database.
   *
   * @return the statistics
   */
  IMemoryStatistic getMemoryStatistic();

  /**
   * Returns the memory statistics of a table.
   *
   * @param tableName the name of the table
   * @return the statistics
   */
  IMemoryStatistic getMemoryStatisticForTable(String tableName);

  /**
   * Returns the memory statistics of the dictionaries of a table.
   *
   * @param tableName the name of the table
   * @return the statistics
   */
  IMemoryStatistic getDictionaryMemoryStatisticForTable(String tableName);

  /** Releases the resources of this database. */
  void close();

  @Override
  default IDatabaseVersion getHead(final String branchName) {
    return getVersionAccessor().getHead(branchName);
  }

  @Override
  default Map<String, IDatabaseVersion> getHeads() {
    return new HashMap<>(getVersionAccessor().snapshotHeads());
  }
}
