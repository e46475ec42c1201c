package com.selsaren.index.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.index.ISecondaryRecordIndexTransaction;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.function.Supplier;

/**
 * {@link ISecondaryRecordIndexTransaction} implementation working on top of an {@link
 * ASecondaryRecordIndexBase}.
 */
public class SecondaryRecordIndexTransaction<B extends ASecondaryRecordIndexBase<?>>
    implements ISecondaryRecordIndexTransaction {

  /** Base before transaction. */
  protected final B previousBase;

  /** Writable copy of the base. */
  protected volatile B base;

  /** Delete safe index transaction for the value - rows mapping. */
  protected volatile LazyDeleteLinkedIndexTransaction mappingTransaction;

  /**
   * Constructor.
   *
   * @param base Base on which to start building this transaction.
   * @param mappingTransaction Writable mapping allowing to build this transaction.
   */
  public SecondaryRecordIndexTransaction(
      B base, LazyDeleteLinkedIndexTransaction mappingTransaction) {
    // The starting base is kept apart from the working base so rollback can reach both mappings.
    this.previousBase = base;
    this.base = base;
    this.mappingTransaction = mappingTransaction;
  }

  @Override
  public int[] getFieldPositions() {
    return this.base.getFieldPositions();
  }

  @Override
  public IBitmap getRows(int[] fieldValues) {
    return this.base.getRows(mappingTransaction, fieldValues);
  }

  @Override
  public void fetchRows(int[] point, Supplier<IClearableBitmap> bitmap) {
    this.base.fetchRows(mappingTransaction, point, bitmap);
  }

  @Override
  public void fetchRows(List<int[]> point, Supplier<IClearableBitmap> bitmap) {
    this.base.fetchRows(mappingTransaction, point, bitmap);
  }

  @Override
  public boolean isEmpty() {
    // Emptiness is judged on the mapping transaction, including this transaction's own writes.
    return mappingTransaction.isEmpty();
  }

  @Override
  public void prepareCommit(IEpoch epoch) {
    // Do nothing
  }

  @Override
  public void commit(IEpoch epoch) {
    // Do nothing
  }

  @Override
  public void rollback() {
    // We ask the base part to remove all its writes
    base.getMapping().rollback();
    if (previousBase.getMapping() != base.getMapping()) {
      previousBase.getMapping().rollback();
    }
  }

  @Override
  public void index(IRecordReader record, int row) {
    // Indexing may add the value to the dictionary. The row is then linked to its dictionary
    // position.
    final int key = this.base.mapValue(record);
    this.mappingTransaction.index(key, row);
  }

  @Override
  public void remove(IRecordReader record, int row) {
    // Removal looks the value up without adding it. The value must already be indexed.
    final int key = this.base.getKey(record);
    assert key != -1 : record;
    this.mappingTransaction.remove(key, row);
  }

  @Override
  public void deindexAll() {
    // Drop the mapping
    this.mappingTransaction.drop();
  }

  public B getBase() {
    return base;
  }

  public LazyDeleteLinkedIndexTransaction getMappingTransaction() {
    return mappingTransaction;
  }
}
