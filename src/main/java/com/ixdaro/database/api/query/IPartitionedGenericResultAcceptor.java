package com.ixdaro.database.api.query;

/**
 * Receives the results of a query, one per partition, possibly from several threads.
 *
 * @param <T> the type of the result of a partition
 */
public interface IPartitionedGenericResultAcceptor<T> {

  /**
   * Receives the result of a partition.
   *
   * @param partitionId the id of the partition
   * @param result the result of the partition
   */
  void onResult(int partitionId, T result);

  /**
   * Tells whether this acceptor may receive the result of a partition in several batches, each
   * given to {@link #onResult(int, Object)}.
   *
   * @return true if the results may come in batches, false for a single result per partition
   */
  default boolean acceptBatchResults() {
    return false;
  }

  /** Called once all the partitions have given their results. */
  void complete();

  /**
   * Called when the query failed.
   *
   * @param ex the cause of the failure
   */
  void completeExceptionally(Throwable ex);
}
