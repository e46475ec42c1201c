package com.selsaren.index.impl;

import com.selsaren.index.IMultiVersionSecondaryRecordIndex;

import java.util.List;

/** Secondary index partition wrapper aggregating several {@link SecondaryIndexPartitionFactory}. */
public class SecondaryIndexesPartitionFactory
    extends APartitionIndexesFactory<IMultiVersionSecondaryRecordIndex> {

  /**
   * Constructor
   *
   * @param subFactories Sub-factories to build the wrapped indexes.
   */
  public SecondaryIndexesPartitionFactory(List<SecondaryIndexPartitionFactory> subFactories) {
    super(subFactories);
  }

  @Override
  protected IMultiVersionSecondaryRecordIndex[] createContentArray() {
    // Java cannot create a generic array, so the subclass supplies the typed array. It has one
    // slot per index given by size().
    return new IMultiVersionSecondaryRecordIndex[this.size()];
  }
}
