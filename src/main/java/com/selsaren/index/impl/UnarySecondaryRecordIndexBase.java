package com.selsaren.index.impl;

import com.ixdaro.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IIndex;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * Base implementation for {@link MultiVersionSecondaryRecordIndex}.
 */
public class UnarySecondaryRecordIndexBase extends ASecondaryRecordIndexBase<Integer>
    implements IMultiVersionTreeRewriting<UnarySecondaryRecordIndexBase> {

  /**
   * Constructor.
   *
   * @param indexId Identifier of the index
   * @param storeFieldPositions Positions of the fields of the index in the underlying store
   * @param fieldName Field names of the index
   * @param dictionary Underlying dictionary
   * @param mapping Mapping value - rows
   */
  public UnarySecondaryRecordIndexBase(
      long indexId,
      int[] storeFieldPositions,
      List<String> fieldName,
      IWritableDictionary<Integer> dictionary,
      MultiVersionLazyDeleteLinkedIndex mapping) {
    super(indexId, storeFieldPositions, fieldName, dictionary, mapping);
  }

  @Override
  protected IBitmap getRows(IIndex index, int[] point) {
    assert point.length == 1;
    return this.getRows(index, point[0]);
  }

  /**
   * Return all rows containing a given value.
   *
   * @param index Mapping to use to find the rows.
   * @param fieldValue Value to look for
   * @return Rows containing value
   */
  protected IBitmap getRows(IIndex index, int fieldValue) {
    final int key = this.dictionary.getPosition(fieldValue);
    // A value unknown to the dictionary was never indexed. null is returned instead of an empty
    // bitmap, so callers must check for null.
    if (key == -1) {
      return null;
    }

    return index.getValues(key);
  }

  @Override
  protected void fetchRows(IIndex index, int[] point, Supplier<IClearableBitmap> bitmap) {
    assert point.length == 1;
    final int key = this.dictionary.getPosition(point[0]);
    // An unknown value leaves the bitmap supplier untouched.
    if (key != -1) {
      index.fetchValues(key, bitmap);
    }
  }
  
  @Override
  protected void fetchRows(IIndex index, List<int[]> points, Supplier<IClearableBitmap> bitmap) {
    final int pointsSize = points.size();
    
    // Keys are looked up and fetched in batches of 65536 points
    for (int batchStart = 0; batchStart < pointsSize; batchStart += MAXIMAL_BATCH_SIZE) {
      // This is the length of the batch. For example, 150000 points give batches of 65536, 65536
      // and 18928.
      final int batchSize = Math.min(MAXIMAL_BATCH_SIZE, pointsSize - batchStart);

      final int keys[] = new int[batchSize];
      
      for (int i = 0; i < batchSize; i++) {
        final int[] point = points.get(batchStart + i);
        assert point.length == 1;
        // Values absent from the dictionary give -1 here and are passed on as is.
        keys[i] = this.dictionary.getPosition(point[0]);
      }
      
      index.fetchValues(keys, bitmap);
    }
  }

  @Override
  protected int mapValue(IRecordReader record) {
    final int keyFieldPosition = getFieldPositions()[0];
    // This goes through map rather than getPosition, so indexing a new value adds it to the
    // dictionary.
    return this.dictionary.map(record.readInt(keyFieldPosition));
  }

  @Override
  protected int getKey(IRecordReader record) {
    final int keyFieldPosition = getFieldPositions()[0];
    // This only looks the value up, so removal never grows the dictionary. The result is -1 for an
    // unknown value.
    return this.dictionary.getPosition(record.readInt(keyFieldPosition));
  }

  @Override
  public UnarySecondaryRecordIndexBase spawnMultiVersionTree(
      BiConsumer<Object, Object> baseConsumer) {
    // The dictionary is shared with the spawned base, and only the mapping is spawned.
    final UnarySecondaryRecordIndexBase newBase = new UnarySecondaryRecordIndexBase(
        indexId,
        fieldPositions,
        fieldNames,
        dictionary,
        mapping.spawnMultiVersionTree(baseConsumer)
    );
    // The consumer learns which new base replaces this one.
    baseConsumer.accept(this, newBase);
    return newBase;
  }

  @Override
  public UnarySecondaryRecordIndexBase spawnWithNewDictionary(
      IWritableDictionary<?> newDictionary, BiConsumer<int[], int[]> reverseMapping) {
    @SuppressWarnings("unchecked")
    final IWritableDictionary<Integer> typedNewDictionary = (IWritableDictionary<Integer>) newDictionary;
    // Without a reverse mapping, newDictionary is used as given and is not filled from the old
    // one.
    if (null != reverseMapping) {
      RecordIndexUtil.rebuildDictionary(
          dictionary,
          typedNewDictionary,
          reverseMapping);  
    }
    // The mapping is reused as is, so the rebuilt dictionary must give each value the same
    // position it had before.
    return new UnarySecondaryRecordIndexBase(
        indexId,
        fieldPositions,
        fieldNames,
        typedNewDictionary,
        mapping
    );
  }
}
