package com.ixdaro.store;

import com.ixdaro.annotations.InternalApi;
import com.selsaren.store.IStorePartitionView;

import java.util.List;
import java.util.Objects;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * View of the partitions of the stores of a datastore.
 */
public interface IDatastoreView {

  /**
   * Returns all partitions in the store with the given name.
   *
   * @param storeName the name of the store
   * @return the list of partitions
   */
  @InternalApi(since = "6.0.6")
  List<? extends IStorePartitionView> getPartitions(String storeName);

  /**
   * Returns a partition in the store with the given name.
   *
   * @param storeName the name of the store
   * @param partitionId the index of the partition to return
   * @return the partition in the store with the given name
   */
  @InternalApi(since = "6.0.6")
  IStorePartitionView getPartition(String storeName, int partitionId);

  /**
   * Collects all {@link IStorePartitionView} from 0 to a max identified by {@code maxPartitionId}
   * (inclusive). Partitions for which the accessor returns {@code null} are left out of the
   * returned list.
   *
   * @param maxPartitionId the max partition identifier
   * @param partitionAccessor gets a partition from a partition identifier
   * @param <T> the type of the partition views to return
   * @return the collected partitions
   */
  @InternalApi(since = "6.0.6")
  public static <T extends IStorePartitionView> List<T> collectPartitions(
      int maxPartitionId, IntFunction<T> partitionAccessor) {
    // rangeClosed includes maxPartitionId, so ids 0 to max are probed, and a negative max yields
    // an empty list. Because nulls are dropped, list indices need not equal partition ids. For
    // example, with max 3 and partition 1 null, the list holds partitions 0, 2 and 3 at indices 0,
    // 1 and 2.
    return IntStream.rangeClosed(0, maxPartitionId)
        .mapToObj(partitionAccessor)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }
}
