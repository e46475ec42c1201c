/*
 * Implements a unique index over a single integer field. The base keeps the field position, a
 * dictionary and a multi-version integer array that maps each dictionary key to one row. Each
 * transaction writes through the transaction of that array. Indexing maps the field value to a
 * key, stores the row at that key and returns the row that was there before. Removing looks up the
 * existing key and writes Integer.MAX_VALUE at it. Spawning a tree wraps the base's spawned copy
 * in a new index.
 */
package com.selsaren.index.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IMultiVersionUniqueRecordIndex;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Unary implementation of {@link IMultiVersionUniqueRecordIndex}.
 *
 */
public class MultiVersionUniqueRecordIndex
    extends AMultiVersionUniqueRecordIndex<UnaryUniqueRecordIndexBase> {

  /**
   * Constructor.
   *
   * @param storeFieldPositions set of row fields indexed by the index, in the underlying store.
   * @param fieldName Name of the index
   * @param dictionary Underlying dictionary
   * @param chunkSize Size of a chunk
   */
  public MultiVersionUniqueRecordIndex(
      int[] storeFieldPositions,
      List<String> fieldName,
      IWritableDictionary<Integer> dictionary,
      int chunkSize) {
    // The base gets a new identifier from ID_GENERATOR and a fresh chunked integer array, with
    // chunkSize setting the chunk length, as its key-to-row mapping.
    super(
        new UnaryUniqueRecordIndexBase(
            ID_GENERATOR.getAsLong(),
            storeFieldPositions,
            fieldName,
            dictionary,
            new MultiVersionIntegerArray(new ChunkedIntegerArray(chunkSize, false))));
    // Only one field is supported, because the transaction reads getFieldPositions()[0] and
    // record[0] only.
    assert (storeFieldPositions.length == 1);
    assert (fieldName.size() == 1);
    assert (null != dictionary);
  }

  protected MultiVersionUniqueRecordIndex(UnaryUniqueRecordIndexBase base) {
    super(base);
  }

  @Override
  protected UniqueRecordTransaction createNewTransaction(IntegerArrayTransaction mappingTransaction) {
    return new UniqueRecordTransaction(base, mappingTransaction);
  }

  @Override
  public IMultiVersionUniqueRecordIndex spawnMultiVersionTree(
      BiConsumer<Object, Object> baseConsumer) {
    return new MultiVersionUniqueRecordIndex(base.spawnMultiVersionTree(baseConsumer));
  }

  protected static class UniqueRecordTransaction
      extends AUniqueRecordIndexTransaction<UnaryUniqueRecordIndexBase> {

    public UniqueRecordTransaction(
        UnaryUniqueRecordIndexBase base, IntegerArrayTransaction mappingTransaction) {
      super(base, mappingTransaction);
    }

    @Override
    public int index(IRecordReader record, int row) {
      final int keyFieldPosition = getFieldPositions()[0];
      return indexPoint(record.readInt(keyFieldPosition), row);
    }

    /**
     * In this overload the array already holds the field value at position 0, not a whole record.
     */
    @Override
    public int index(int[] record, int row) {
      return indexPoint(record[0], row);
    }

    /**
     * The previous value is read before it is overwritten, so callers see the row that was
     * replaced. For example, if key 3 held row 7, indexing row 9 under it returns 7.
     */
    protected int indexPoint(int record, int row) {
      final int key = base.mapValue(record);
      final int previousValue = mappingTransaction.getValue(key);
      this.mappingTransaction.set(key, row);
      return previousValue;
    }

    @Override
    public void remove(IRecordReader record) {
      final int keyFieldPosition = getFieldPositions()[0];
      removePoint(record.readInt(keyFieldPosition));
    }

    @Override
    public void remove(int[] record) {
      removePoint(record[0]);
    }

    /**
     * The key is looked up with getKey, not mapValue. The assert expects the value to be known
     * already, since -1 means it is absent.
     */
    protected void removePoint(int record) {
      final int key = base.getKey(record);
      assert key != -1 : record;
      mappingTransaction.set(key, Integer.MAX_VALUE);
    }
  }
}
