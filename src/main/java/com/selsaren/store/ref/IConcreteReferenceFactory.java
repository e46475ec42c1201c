package com.selsaren.store.ref;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IStoreMetadata;

/**
 * Factory of {@link IConcreteReference concrete references}.
 * <p>
 * This interface must be implemented by reference type extending {@link IReferenceMetadata}.
 */
public interface IConcreteReferenceFactory {

  /** @return The {@link IReferenceMetadata} for this factory. */
  IReferenceMetadata getMetadata();

  /**
   * Creates a {@link com.selsaren.multiversion.ITransactionalMultiVersion transactional multi-version}
   * {@link IConcreteReference}.
   *
   * @param metadata The metadata of the owner partition.
   * @param ownerId The id of the store owner of the reference.
   * @param targetId The id of the targeted store.
   * @param epoch The epoch of the concrete reference.
   * @return A multi-version reference targeting the specified store.
   */
  IMultiVersionConcreteReference create(IStoreMetadata metadata, int ownerId, int targetId, IEpoch epoch);
}
