package com.selsaren.store.query.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.flatten.IBeforeAddRecordFlattener;
import com.selsaren.store.record.flatten.IRecordFlattenerFactory;
import com.selsaren.store.record.flatten.impl.BeforeAddRecordFlattener;

/**
 * Creates {@link IBeforeAddRecordFlattener}.
 *
 */
public class RecordFlattenerFactory implements IRecordFlattenerFactory {

  /** Format of the flattened records. */
  protected final IRecordFormat flattenFormat;

  /** Instructions used to flatten the records. */
  protected final int[] flatteningInstructions;

  /**
   * Constructor.
   *
   * @param flattenFormat Format of the flattened records.
   * @param flatteningInstructions Instructions used to flatten the records.
   */
  public RecordFlattenerFactory(IRecordFormat flattenFormat, int[] flatteningInstructions) {
    this.flattenFormat = flattenFormat;
    this.flatteningInstructions = flatteningInstructions;
  }

  @Override
  public IBeforeAddRecordFlattener create(
      IDatastoreView datastoreView, String storeName, int partitionId) {
    // Each partition gets its own flattener, but all of them share this instructions array and
    // format.
    return BeforeAddRecordFlattener.forPartition(
        datastoreView, storeName, partitionId, this.flatteningInstructions, this.flattenFormat);
  }

  @Override
  public IRecordFormat getRecordFormat() {
    return this.flattenFormat;
  }
}
