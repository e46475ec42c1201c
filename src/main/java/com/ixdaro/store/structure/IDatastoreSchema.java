package com.ixdaro.store.structure;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.selsaren.store.part.INumaSelectorDescription;
import com.selsaren.store.part.IPartitioningDescription;

import java.util.Optional;

/**
 * Non modifiable version of the datastore schema, containing partitioning metadata and other
 * low-level elements.
 *
 */
public interface IDatastoreSchema extends IDatabaseSchema {

  /**
   * Returns the partitioning description of the store of the given name.
   *
   * @param storeName The name of the store.
   * @return The partitioning description of the store.
   */
  Optional<IPartitioningDescription> getPartitioningDescription(String storeName);

  /**
   * Returns the NUMA selector description of the store of the given name.
   *
   * @param storeName The name of the store.
   * @return The NUMA selector description of the store.
   */
  Optional<INumaSelectorDescription> getNumaSelectorDescription(String storeName);
}
