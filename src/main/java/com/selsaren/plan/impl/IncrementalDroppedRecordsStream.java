package com.selsaren.plan.impl;

import com.selsaren.plan.IDroppedRecordStream;
import com.selsaren.store.record.flatten.IRecordFlattener;

import gnu.trove.list.TIntList;

import java.util.List;

/**
 *
 * Record stream over dropped records, which also exposes the drop condition fields.
 *
 */
public class IncrementalDroppedRecordsStream extends IncrementalRecordsStream implements IDroppedRecordStream {

  /** Condition fields (see {@link DropPartitionTransactionContent}) */
  protected final List<int[]> dropConditionFields;

  /**
   * Rows are read through the flattener, limited to the given row indices.
   */
  public IncrementalDroppedRecordsStream(IRecordFlattener recordFlattener, TIntList validRows, List<int[]> dropConditionFields) {
    super(recordFlattener, validRows);
    this.dropConditionFields = dropConditionFields;
  }

  @Override
  public List<int[]> getDropConditionFields() {
    // Returns the stored list itself, not a copy.
    return this.dropConditionFields;
  }

}
