package com.selsaren.index.impl;

import com.selsaren.dic.IWritableDictionary;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Implementation of {@link IMultiVersionSecondaryRecordIndex} for unary non-unique indexes.
 *
 */
public class MultiVersionSecondaryRecordIndex
    extends AMultiVersionSecondaryRecordIndex<UnarySecondaryRecordIndexBase> {

  /**
   * Constructor.
   *
   * @param fieldPositions Ordinals of the fields
   * @param fieldName Names of the fields
   * @param dictionary Underlying dictionary
   * @param chunkSize Size of a chunk
   */
  public MultiVersionSecondaryRecordIndex(
      int[] fieldPositions,
      List<String> fieldName,
      IWritableDictionary<Integer> dictionary,
      int chunkSize) {
    super(
        new UnarySecondaryRecordIndexBase(
            ID_GENERATOR.getAsLong(),
            fieldPositions,
            fieldName,
            dictionary,
            new MultiVersionLazyDeleteLinkedIndex(chunkSize, false)));
    // Java requires super(...) to come first, so these checks run after the base is built. They
    // only run with assertions enabled. The class is unary: exactly one field and one name.
    assert (fieldPositions.length == 1);
    assert (fieldName.size() == 1);
    assert (null != dictionary);
  }

  protected MultiVersionSecondaryRecordIndex(UnarySecondaryRecordIndexBase base) {
    super(base);
  }

  @Override
  public MultiVersionSecondaryRecordIndex spawnMultiVersionTree(BiConsumer<Object, Object> baseConsumer) {
    // The spawned index wraps a spawned base, so baseConsumer is notified through the base.
    return new MultiVersionSecondaryRecordIndex(base.spawnMultiVersionTree(baseConsumer));
  }
}
