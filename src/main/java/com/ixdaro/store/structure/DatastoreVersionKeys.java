package com.ixdaro.store.structure;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;

import lombok.Value;

/**
 * Internal usage. Defines the sub-version keys for {@link com.selsaren.store.impl.DatastoreVersion}
 * children.
 */
public class DatastoreVersionKeys {

  /**
   * Holder of key classes only.
   */
  private DatastoreVersionKeys() {
    // Not instantiable
  }

  /** Class used as a key for a child Store. */
  @Value
  public static class VersionStoreKey implements IDatabaseVersionTreeRewriting.ISubVersionKey {

    private final String storeName;
  }

  /** Class used as a key for a child Partition. */
  @Value
  public static class VersionPartitionKey implements IDatabaseVersionTreeRewriting.ISubVersionKey {

    /**
     * Each key kind is its own class, so a partition key never equals an index key that holds the
     * same number.
     */
    private final int partitionId;
  }

  /** Class used as a key for a child unique index. */
  @Value
  public static class UniqueIndexKey implements IDatabaseVersionTreeRewriting.ISubVersionKey {

    private final int indexPos;
  }

  /** Class used as a key for a child secondary index. */
  @Value
  public static class SecondaryIndexKey implements IDatabaseVersionTreeRewriting.ISubVersionKey {

    /**
     * A secondary index key and a unique index key at the same position are different keys.
     */
    private final int indexPos;
  }

  /** Class used as a key for a child reference. */
  @Value
  public static class VersionReferenceKey implements IDatabaseVersionTreeRewriting.ISubVersionKey {

    private final String name;
  }
}
