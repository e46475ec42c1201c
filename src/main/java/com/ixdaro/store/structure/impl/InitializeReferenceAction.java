/*
 * Schema-update action that asks for a store's reference to be initialized. It is identified by
 * store name and reference name and holds deferred suppliers for the store metadata and the
 * reference metadata.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.IInitializeReferenceAction;
import com.ixdaro.store.structure.IUpdateAction;
import com.ixdaro.store.structure.IUpdateActionVisitor;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.function.Supplier;

/**
 * An {@link IInitializeReferenceAction}
 *
 */
public class InitializeReferenceAction implements IInitializeReferenceAction {

	protected final String storeName;
	protected final String referenceName;
	/**
	 * Metadata is held as suppliers, so it is fetched when read, not when the action is built.
	 */
	protected final Supplier<IStoreMetadata> storeMetadata;
	protected final Supplier<IReferenceMetadata> referenceMetadata;

	@Override
	public void accept(IUpdateActionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean implies(IUpdateAction otherAction) {
		// Only another initialize-reference action can be implied, and only when both the store
		// name and the reference name are equal. This action's names must be non-null, or equals
		// throws NullPointerException.
		if (otherAction instanceof IInitializeReferenceAction) {
			IInitializeReferenceAction action = (IInitializeReferenceAction) otherAction;
			return this.storeName.equals(action.getStoreName())
					&& this.referenceName.equals(action.getReferenceName());
		}
		return false;
	}

	@Override
	public String toString() {
		// Shows only the two names, not the metadata suppliers.
		return "InitializeReferenceAction(storeName=" + getStoreName() + ", referenceName="
				+ getReferenceName() + ")";
	}

	public InitializeReferenceAction(String storeName, String referenceName,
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
