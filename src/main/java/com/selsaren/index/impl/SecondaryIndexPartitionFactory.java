package com.selsaren.index.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IMultiVersionSecondaryRecordIndex;
import com.selsaren.index.IPartitionDictionaryFactory;

import gnu.trove.list.TIntList;

import java.util.List;

/**
 * Partition wrapper of {@link MultiVersionSecondaryRecordIndex}. This
 * partition wrapper is not used by unique record index wrappers which have their own.
 *
 */
public class SecondaryIndexPartitionFactory
    extends APartitionIndexFactory<IMultiVersionSecondaryRecordIndex> {

  /**
   * Constructor.
   *
   * @param fieldPositions Positions of the underlying fields in the store
   * @param fieldNames Names of the underlying store
   * @param dictionaryFactory Factory used to create the dictionaries
   * @param chunkSize Size of a chunk used to split storage of underlying data
   */
  public SecondaryIndexPartitionFactory(
      TIntList fieldPositions,
      List<String> fieldNames,
      IPartitionDictionaryFactory dictionaryFactory,
      int chunkSize) {
    super(fieldPositions, fieldNames, dictionaryFactory, chunkSize);
  }

  @Override
  protected IMultiVersionSecondaryRecordIndex createSingleIndex(
      int fieldPosition, IWritableDictionary<Integer> dictionary, int chunkSize, List<String> fieldNames) {
    // A single field gets a unary index with an Integer dictionary.
    return new MultiVersionSecondaryRecordIndex(new int[] {fieldPosition}, fieldNames, dictionary, chunkSize);
  }

  @Override
  protected IMultiVersionSecondaryRecordIndex createCompositeIndex(
      int[] storeFieldPositions, IWritableDictionary<int[]> dictionary, int chunkSize, List<String> fieldNames) {
    // Several fields get a composite index whose dictionary holds int[] points.
    return new MultiVersionCompositeSecondaryRecordIndex(storeFieldPositions, fieldNames, dictionary, chunkSize);
  }
}
