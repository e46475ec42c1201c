/*
 * Collects records of a single work type into a fixed-size Batch. consume adds an object only when
 * its type matches, and returns the batch's answer, which is false once the batch is full or
 * marked read-only. isReadOnly becomes true only after every reserved slot has been published.
 */
package com.selsaren.store.impl;

import com.selsaren.store.IStorePartitionWorkUnit;

public abstract class AStorePartitionRecordUnit<V> implements IStorePartitionWorkUnit {

  /** Batch of records to commit */
  protected final Batch<V> batch;

  /** Type of work this Unit is responsible for */
  protected final WorkType type;

  protected AStorePartitionRecordUnit(
      final WorkType type,
      final int batchSize,
      final Class<V> clazz) {
    this.batch = new Batch<>(batchSize, clazz);
    this.type = type;
  }

  @Override
  public boolean consume(final Object dataType, final WorkType type) {
    if (this.type == type) {
      assert dataType != null;
      return this.batch.add((V) dataType);
    }

    return false;
  }

  @Override
  public void onWorkerException(final Throwable throwable) {
  }

  @Override
  public void markReadOnly() {
    this.batch.readOnly();
  }

  @Override
  public boolean isReadOnly() {
    return this.batch.isReadOnly();
  }
}
