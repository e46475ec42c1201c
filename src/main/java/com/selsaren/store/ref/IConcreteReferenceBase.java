package com.selsaren.store.ref;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.IStoreMetadata;

import java.util.function.BiConsumer;

/**
 * Gives access to the internals of the implementors of {@link IConcreteReference}.
 * <p>
 * Similar to {@link com.selsaren.store.ref.impl.AConcreteReferenceBase AConcreteReferenceBase} but allows to access and
 * edit internals without the layer of the reference transaction/version/partial chunk.
 */
public interface IConcreteReferenceBase {

  /**
   * @return The {@link IReferenceMetadata metadata} for this reference.
   */
  IReferenceMetadata getMetadata();

  /**
   * @return The id of the owner partition.
   * @see IReferenceMetadata#getOwnerStoreName()
   */
  int getOwnerPartitionId();

  /**
   * @return The id of the target partition.
   * @see IReferenceMetadata#getTargetStoreName()
   */
  int getTargetPartitionId();

  /**
   * @return The id of the {@link com.selsaren.index.IUniqueRecordIndex} in the target store.
   * @see IStoreMetadata#getUniqueFields()
   */
  int getTargetIndexPosition();

  /**
   * Creates an empty reference with a different {@link IReferenceMetadata}.<br>
   * The concrete reference should behave the same way as the receiver.
   *
   * @param returnListener A callback notified of the creation of the new concrete reference.
   * @param metadata The new metadata.
   * @param targetMetadata The updated metadata of the target store. Used to search where is located the unique index so
   *          it can be copied in the post-processor.
   * @return A copy of the concrete reference without data (Mapping).
   */
  IConcreteReferenceBase spawnWithNewMetadata(
    BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> returnListener,
    IReferenceMetadata metadata,
    IStoreMetadata targetMetadata);

  /**
   * Returns a copy of this concrete reference with a new {@link com.selsaren.dic.IReadDictionary IReadDictionary} inferred
   * from the <code>otherTargetDictionary</code> to use in the mapping.
   *
   * @param otherTargetDictionary The new dictionary of re-map the references.
   */
  IConcreteReferenceBase spawnWithNewTargetIndexDictionary(IWritableDictionary<?> otherTargetDictionary);
}
