package com.ixdaro.database.api.query;

import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;

/** A {@link ListQuery} prepared for execution. */
public interface IPreparedListQuery extends IPreparedQuery {

  /**
   * Returns the partitioning of the results.
   *
   * @return the partitioning
   */
  IPartitioning getPartitioning();

  /**
   * Returns the selector of the NUMA node of each partition.
   *
   * @return the NUMA-node selector
   */
  INumaNodeSelector getNumaNodeSelector();
}
