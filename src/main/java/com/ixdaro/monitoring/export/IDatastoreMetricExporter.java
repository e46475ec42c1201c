package com.ixdaro.monitoring.export;

/** Interface to export metrics from the Datastore */
public interface IDatastoreMetricExporter extends IMetricExporter {
  /**
   * The currently active epoch of the datastore.
   */
  String DATASTORE_CURRENT_EPOCH = "datastore_current_epoch";
  /**
   * The oldest epoch in the datastore. This is updated each time a branch is dropped or each time
   * the datastore retain point (watermark) moves forward.
   */
  String DATASTORE_OLDEST_EPOCH = "datastore_oldest_epoch";
  /** The number of branches in the datastore. */
  String DATASTORE_BRANCH_COUNT = "datastore_branch_count";
  /**
   * The size of chunks (in bytes) in the off-heap part of this store.
   */
  String STORE_CHUNK_SIZE = "store_chunk_size";
  /**
   * The current epoch of this store.
   */
  String STORE_CURRENT_EPOCH = "store_current_epoch";
  /**
   * The current size of this store.
   */
  String STORE_ESTIMATED_SIZE = "store_estimated_size";
  /**
   * The current epoch of this partition.
   */
  String STORE_PARTITION_CURRENT_EPOCH = "store_partition_current_epoch";
  /**
   * The current size of this partition (in bytes !).
   */
  String STORE_PARTITION_SIZE = "store_partition_size";
  /**
   * Unique identifier for the Datastore schema.
   */
  String DATASTORE_SCHEMA = "datastore_schema";
  /**
   * Identifier of the store
   */
  String STORE = "store";
  /**
   * Identifier of the partition
   */
  String PARTITION = "partition";

  /**
   * Sets up the meters for the names declared above. The string values are what get exported, so
   * changing one renames that metric for anything that reads it.
   */
  void initializeMeters();
}
