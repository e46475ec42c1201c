package com.ixdaro.store.structure;

import com.selsaren.store.ref.IReferenceMetadata;

import java.util.function.Supplier;

/** Action to add a reference between two tables. */
public interface IAddReferenceAction extends IUpdateStoreAction {

  /**
   * Returns the name of the store targeted by this action.
   *
   * @return The name of the store.
   */
  @Override
  String getStoreName();

  /**
   * The name of the reference to this action.
   *
   * @return The name of the reference.
   */
  String getReferenceName();

  /**
   * @return Supplier of a {@link IReferenceMetadata} describing the reference to create (including
   *     references datastore IDs).
   */
  Supplier<IReferenceMetadata> getReferenceMetadata();
}
