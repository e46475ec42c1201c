/*
 * Schema-update action that asks for an index to be initialized. It carries the index key and
 * deferred suppliers for the store metadata, the index type and the position. Visitors receive it
 * through accept. implies reports whether another initialize-index or rebuild-dictionary action
 * targets the same index key.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.IInitializeIndexAction;
import com.ixdaro.store.structure.IInternalDatastoreStructure;
import com.ixdaro.store.structure.IRebuildIndexDictionaryAction;
import com.ixdaro.store.structure.IUpdateAction;
import com.ixdaro.store.structure.IUpdateActionVisitor;
import com.ixdaro.store.structure.IUpdateIndexAction;
import com.ixdaro.store.structure.graph.IndexKey;
import com.selsaren.store.IStoreMetadata;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * An {@link IInitializeIndexAction} that initialize the indexes for the provided field names
 *
 */
public class InitializeIndexAction implements IInitializeIndexAction {

	protected final IndexKey indexKey;
	protected final Supplier<IStoreMetadata> storeMetadata;
	/**
	 * Type and position are suppliers, so their values are read when a consumer calls them, not
	 * when the action is built.
	 */
	protected final Supplier<IInternalDatastoreStructure.IndexType> type;
	protected final IntSupplier position;

	@Override
	public void accept(IUpdateActionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean implies(IUpdateAction otherAction) {
		// Both accepted kinds are cast to IUpdateIndexAction to read their key. Any other action
		// yields false, and so does null, because instanceof fails on null.
		if (otherAction instanceof IInitializeIndexAction || otherAction instanceof IRebuildIndexDictionaryAction) {
			final IUpdateIndexAction action = (IUpdateIndexAction) otherAction;
			return this.indexKey.equals(action.getIndexKey());
		}
		return false;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("InitializeIndexAction [");
		// getStoreName and getFieldNames are not declared in this class, so they come from the
		// implemented interfaces.
		b.append("storeName="); b.append(this.getStoreName());
		b.append(", fields="); b.append(this.getFieldNames());
		b.append("]");
		return b.toString();
	}

	public InitializeIndexAction(
			IndexKey indexKey,
			Supplier<IStoreMetadata> storeMetadata,
			Supplier<IInternalDatastoreStructure.IndexType> type,
			IntSupplier position) {
		this.indexKey = indexKey;
		this.storeMetadata = storeMetadata;
		this.type = type;
		this.position = position;
	}

	@Override
	public IndexKey getIndexKey() {
		return this.indexKey;
	}

	@Override
	public Supplier<IStoreMetadata> getStoreMetadata() {
		return this.storeMetadata;
	}

	@Override
	public Supplier<IInternalDatastoreStructure.IndexType> getType() {
		return this.type;
	}

	@Override
	public IntSupplier getPosition() {
		return this.position;
	}
}
