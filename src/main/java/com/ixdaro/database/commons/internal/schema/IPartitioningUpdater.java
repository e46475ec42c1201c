package com.ixdaro.database.commons.internal.schema;

import com.selsaren.store.part.INumaSelectorDescription;
import com.selsaren.store.part.IPartitioningDescription;

import java.util.Optional;

/** Schema updater of a database whose tables are partitioned. */
public interface IPartitioningUpdater {

  /**
   * Tells whether a NUMA selector is set on a table of the database.
   *
   * @return true if a table has a NUMA selector
   */
  boolean hasNumaSelector();

  /**
   * Returns the description of the partitioning of a table.
   *
   * @param tableName the name of the table
   * @return the description, empty if the table is not partitioned
   */
  Optional<IPartitioningDescription> getPartitioningDescription(String tableName);

  /**
   * Sets the NUMA selector of a table.
   *
   * @param tableName the name of the table
   * @param description the description of the NUMA selector
   */
  void updateNumaSelector(String tableName, INumaSelectorDescription description);
}
