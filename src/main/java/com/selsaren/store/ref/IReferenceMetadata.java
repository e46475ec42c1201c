package com.selsaren.store.ref;

import com.selsaren.store.IStoreMetadata;

import java.io.Serializable;
import java.util.List;

/**
 * {@link Serializable Serializable} definition of a reference between two stores.
 * <p>
 * A reference is a way to map values in a source store with values in a target store using a
 * {@link com.selsaren.index.IUniqueRecordIndex unique index} in the target store.<br>
 * Each reference A -> B links a row to a row in the other store. This is refer to as many-to-one (bottom-up)
 * references.
 *
 * @see IConcreteReference
 */
public interface IReferenceMetadata extends Serializable {

  /**
   * @return name of the reference. It must be unique in the record store.
   */
  String getName();

  /**
   * @return The name of the source store of the reference.
   */
  String getOwnerStoreName();

  /**
   * @return The name of the referenced target store.
   */
  String getTargetStoreName();

  /**
   * @return The names of the owner store fields which must have the same type as the target store index fields.
   */
  List<String> getOwnerFieldNames();

  /**
   * @return The names of fields of the target store, which must be the index fields.
   */
  List<String> getTargetFieldNames();

  /**
   * @return The field indexes in the owner store.
   * @see #getOwnerFieldNames()
   */
  int[] getOwnerFieldPositions();

  /**
   * @return The field indexes in the target store.
   * @see #getTargetFieldNames()
   */
  int[] getTargetFieldPositions();

  /**
   * @return The metadata of the target store.
   */
  IStoreMetadata getTargetStoreMetadata();
}
