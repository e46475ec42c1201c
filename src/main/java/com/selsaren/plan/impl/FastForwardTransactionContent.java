/*
 * Builds the content that replays a whole store version into a new selection. At construction it
 * creates one InitialPartitionTransactionContent for each non-null partition, from id 0 up to the
 * store's maximum partition id, and keys it by that id. The two getters only look up this prebuilt
 * map, so every partition's content exists before any caller asks for it.
 */
package com.selsaren.plan.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.plan.IPartitionTransactionContent;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.record.IRecordFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Transaction content associated to the fast forward of a new selection.
 *
 * Applying this content through a (new) selection means reading all data of given branch then transmitting it to the
 * selection like if the version was new.
 *
 */
public class FastForwardTransactionContent extends AGenericTransactionContent {

  /** Associated DataStore */
  protected final IDatastoreView view;

  /** Associated branch */
  protected final IStoreVersion baseStoreVersion;

  /** Computed partitions */
  protected final Map<Integer, IPartitionTransactionContent> partitionsContent;

  public FastForwardTransactionContent(
      IDatastoreView view,
      int selectionId,
      IRecordFormat format,
      IStoreVersion baseStoreVersion,
      ICompiledQuery conditionQuery,
      int[] flatteningInstructions) {

    super(format, selectionId, flatteningInstructions);

    this.view = view;
    this.baseStoreVersion = baseStoreVersion;
    // This must run after view and baseStoreVersion are assigned. The helper reads both fields,
    // and baseStoreVersion.getMetadata() would throw a NullPointerException if it ran earlier.
    this.partitionsContent = createAvailablePartitionIdsAndContent(baseStoreVersion, conditionQuery);

  }

  @Override
  public Collection<Integer> getAvailablePartitionIds() {
    // Returns the live key set of the map. Ids of partitions that were null in the store version
    // are absent.
    return partitionsContent.keySet();
  }

  @Override
  public IPartitionTransactionContent getPartitionContent(int partitionId) {
    // Returns null for any id with no partition content, for example a gap in the partition ids.
    return partitionsContent.get(partitionId);
  }

  // UTILITY METHODS

  protected Map<Integer, IPartitionTransactionContent> createAvailablePartitionIdsAndContent(
      IStoreVersion baseStore,
      ICompiledQuery conditionQuery) {

    // Partition ids are assumed to range over 0 to this maximum, inclusive.
    final int maxPartitionId = baseStore.getMaxPartitionId();

    // A negative maximum, such as -1, means the store has no partitions, so the immutable empty
    // map below is returned.
    if (maxPartitionId >= 0) {

      // The capacity is only a starting hint. For example, a maximum of 3 allows up to 4 entries,
      // and the map grows as needed.
      final Map<Integer, IPartitionTransactionContent> partitionContents =
          new HashMap<>(maxPartitionId);

      for (int p = 0; p <= maxPartitionId; p++) {

        final IStorePartitionVersion partition = baseStore.getPartition(p);
        // Missing partitions are skipped. With a maximum of 2 and only partitions 0 and 2 present,
        // the keys are {0, 2}.
        if (partition != null) {

          // Each entry uses the store name from the base version's metadata, the shared condition
          // query and flattening instructions, and the partition's own workload pool.
          partitionContents.put(
              p,
              new InitialPartitionTransactionContent(
                  this.view,
                  this.baseStoreVersion.getMetadata().getName(),
                  p,
                  this.selectionId,
                  conditionQuery,
                  this.flatteningInstructions,
                  this.format,
                  partition.getMixedWorkloadPool()));

        }
      }

      return partitionContents;

    }

    // Reached only when the maximum partition id is negative.
    return Collections.emptyMap();

  }

  @Override
  public String toString() {
    return "Fast forward content[store = " + this.baseStoreVersion.toString() + ", available partitions = " + this.partitionsContent.keySet() + "]";
  }

}
