package com.ixdaro.database.internal.schema;

import java.util.List;

/** A database whose structure can be changed. */
public interface IAlterableDatabase extends IInternalDatabase {

  /**
   * Returns the manager of the transactions changing the structure.
   *
   * @return the structural transaction manager
   */
  IStructuralSchemaTransactionManager<? extends IDatabaseSchemaUpdater> schemaTransactionManager();

  /**
   * Returns the aggregate tables of this database: none unless the database keeps some.
   *
   * @return the aggregate tables
   */
  default List<InternalAggregateTable> getAggregateTables() {
    return List.of();
  }
}
