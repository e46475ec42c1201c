/*
 * Describes an index update on one store, identified by name and carrying a supplier of that
 * store's metadata. Visitors receive it through accept, and implies reports whether this action
 * covers another index update on the same store.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.IUpdateAction;
import com.ixdaro.store.structure.IUpdateActionVisitor;
import com.ixdaro.store.structure.IUpdateIndexesAction;
import com.selsaren.store.IStoreMetadata;

import java.util.function.Supplier;

public class UpdateIndexesAction implements IUpdateIndexesAction {

	protected final String storeName;
	protected final Supplier<IStoreMetadata> storeMetadata;

	@Override
	public void accept(IUpdateActionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean implies(IUpdateAction otherAction) {
		// True for any index-update action, including this one, whose store name equals this one;
		// the metadata suppliers are not compared.
		if (otherAction instanceof IUpdateIndexesAction) {
			final IUpdateIndexesAction action = (IUpdateIndexesAction) otherAction;
			return storeName.equals(action.getStoreName());
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "UpdateIndexesAction(storeName=" + this.getStoreName() + ")";
	}

	public UpdateIndexesAction(String storeName, Supplier<IStoreMetadata> storeMetadata) {
		this.storeName = storeName;
		this.storeMetadata = storeMetadata;
	}

	@Override
	public String getStoreName() {
		return storeName;
	}

	@Override
	public Supplier<IStoreMetadata> getStoreMetadata() {
		return storeMetadata;
	}
}
