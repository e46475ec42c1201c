/*
 * Builds multi-version secondary concrete references for one owner and target partition pair at a
 * given epoch. It combines the factory's reference metadata with the per-call owner store metadata
 * and a mapper from the inherited createMapper.
 */
package com.selsaren.store.ref.impl;

import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;

public class SecondaryConcreteReferenceFactory extends AConcreteReferenceFactory {

  public SecondaryConcreteReferenceFactory(
      IReferenceMetadata metadata, IPartitionDictionaryFactory dictionaryFactory) {
    super(metadata, dictionaryFactory);
  }

  @Override
  public IMultiVersionConcreteReference create(
      IStoreMetadata ownerMetadata,
      int ownerPartitionId,
      int targetPartitionId,
      IEpoch epoch) {
    // A new instance is made on each call, and the mapper depends only on the target partition id.
    return new MultiVersionSecondaryConcreteReference(
        this.metadata,
        ownerMetadata,
        ownerPartitionId,
        targetPartitionId,
        createMapper(targetPartitionId),
        epoch);
  }
}
