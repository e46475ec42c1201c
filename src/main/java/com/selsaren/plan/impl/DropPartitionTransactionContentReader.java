/*
 * Reads the transaction content of a dropped partition. The constructor scans the dropped
 * partition version's records for row indices. When any rows are found, it wraps them with the
 * flattener and the drop condition fields (the left side of the pair) in a dropped-record stream.
 * That stream is the only one this reader exposes, and close releases it when it exists.
 */
package com.selsaren.plan.impl;

import com.selsaren.plan.IDroppedRecordStream;
import com.selsaren.plan.IRecordStream;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.flatten.impl.RecordFlattener;
import com.syvirel.fwk.IPair;

import gnu.trove.list.TIntList;

import java.util.List;

/**
 *
 * Reader for the transaction content of a store partition associated to a partition drop.
 *
 */
public class DropPartitionTransactionContentReader extends APartitionTransactionContentReader {

  /** Dropped partition transaction content */
  protected final IDroppedRecordStream droppedPartitionContentStream;

  /** Transaction content */
  protected final IPair<List<int[]>, IStorePartitionVersion> droppedPartition;

  /** Dropped row indices */
  protected final TIntList droppedRows;

  public DropPartitionTransactionContentReader(
      int partitionId,
      int selectionId,
      IRecordFormat format,
      RecordFlattener droppedRecordsFlattener,
      IPair<List<int[]>, IStorePartitionVersion> droppedPartition) {

    super(partitionId, selectionId, format);

    // Everything depends on this scan. An empty row list leaves the dropped stream null, so
    // callers of getDroppedContentStream must check for null, as the publish task does.
    this.droppedRows = IncrementalPartitionTransactionContentReader.scanDroppedPartition(droppedPartition.getRight().getRecords());
    this.droppedPartitionContentStream =
        droppedRows.isEmpty()
        ? null
            : new IncrementalDroppedRecordsStream(droppedRecordsFlattener, droppedRows, droppedPartition.getLeft());

    this.droppedPartition = droppedPartition;

  }

  @Override
  public IRecordStream getAddedRecordsStream() {
    // Always null, because a drop produces only dropped records and never added ones.
    return null;
  }

  @Override
  public IRecordStream getDeletedRecordsStream() {
    // Always null for the same reason: there are no deleted records here.
    return null;
  }

  @Override
  public IPair<IRecordStream, IRecordStream> getUpdatedRecordsStreams() {
    // Always null: a drop carries no updated record pairs.
    return null;
  }

  @Override
  public IDroppedRecordStream getDroppedContentStream() {
    return this.droppedPartitionContentStream;
  }

  @Override
  public void close() {

    // The stream is null when no dropped rows were found, so there is nothing to release in that
    // case.
    if (this.droppedPartitionContentStream != null) {
      this.droppedPartitionContentStream.close();
    }

  }

  @Override
  protected int getDefaultBlockSize() {
    // The fixed block size given to the base class for this reader.
    return 1024;
  }

}
