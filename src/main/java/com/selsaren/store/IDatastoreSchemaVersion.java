package com.selsaren.store;

import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.store.IDatastoreView;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IVersion;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.List;

/**
 * Interface for versions of a {@link IDatastoreSchemaDescription}.
 * Represents a set of data structures bound together that stores the datastore.
 *
 */
public interface IDatastoreSchemaVersion extends IVersion, IDatastoreView, IMemoryMonitored {

  /**
   * Alias of the database path separator, so both always share one value.
   */
  String PATH_SEPARATOR = DeprecatedDatabaseApi.PATH_SEPARATOR;

  IStoreVersion getStore(int storeId);

  IStoreVersion getStore(String storeName);

  /**
   * Implementers only need to provide getQueryMetadata; this view is derived from it.
   */
  default IDatastoreSchemaMetadata getMetadata() {
    return getQueryMetadata().getMetadata();
  }

  IDatastoreSchemaQueryMetadata getQueryMetadata();

  /**
   * Same graph shape as the schema metadata graph, but with store versions as vertices.
   */
  IDirectedMultiGraph<String, IStoreVersion, IReferenceMetadata> getStoreGraph();

  ISchemaDictionaryProvider getDictionaries();

  /**
   * Narrows the inherited return type to partition versions.
   */
  @Override
  List<? extends IStorePartitionVersion> getPartitions(String storeName);

  @Override
  IStorePartitionVersion getPartition(String storeName, int partitionId);

  /**
   * @return the description of the schema used by this version.
   */
  IDatastoreSchemaDescription getDescription();
}
