/*
 * Describes a structural update that adds a named reference to a named store, carrying the store
 * and reference metadata as suppliers that are stored but not evaluated here. Visitors receive it
 * through accept, and implies lets two such actions count as the same when their store and
 * reference names match.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.IAddReferenceAction;
import com.ixdaro.store.structure.IUpdateAction;
import com.ixdaro.store.structure.IUpdateActionVisitor;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.function.Supplier;

/**
 * Default implementation of {@link IAddReferenceAction}.
 */
public class AddReferenceAction implements IAddReferenceAction {

  protected final String storeName;
  protected final String referenceName;

  /**
   * Kept as suppliers, so the metadata is only produced when a visitor calls get, not when the
   * action is built.
   */
  protected final Supplier<IStoreMetadata> storeMetadata;
  protected final Supplier<IReferenceMetadata> referenceMetadata;

  @Override
  public void accept(IUpdateActionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public boolean implies(IUpdateAction otherAction) {
    // Only the two names are compared and the metadata suppliers play no part, so two actions with
    // equal names but different metadata still imply each other.
    if (otherAction instanceof IAddReferenceAction addOther) {
      return this.storeName.equals(addOther.getStoreName()) && this.referenceName.equals(addOther.getReferenceName());
    }
    return false;
  }

  @Override
  public String toString() {
    return "AddReferenceAction(storeName=" + getStoreName() + ", referenceName=" + getReferenceName() + ")";
  }

  public AddReferenceAction(
      String storeName,
      String referenceName,
      Supplier<IStoreMetadata> storeMetadata,
      Supplier<IReferenceMetadata> referenceMetadata) {
    this.storeName = storeName;
    this.referenceName = referenceName;
    this.storeMetadata = storeMetadata;
    this.referenceMetadata = referenceMetadata;
  }

  @Override
  public String getStoreName() {
    return this.storeName;
  }

  @Override
  public String getReferenceName() {
    return this.referenceName;
  }

  @Override
  public Supplier<IStoreMetadata> getStoreMetadata() {
    return this.storeMetadata;
  }

  @Override
  public Supplier<IReferenceMetadata> getReferenceMetadata() {
    return this.referenceMetadata;
  }
}
