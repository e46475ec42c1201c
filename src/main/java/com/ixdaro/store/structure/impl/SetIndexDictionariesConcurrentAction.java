/*
 * Describes an update action that sets the dictionaries of one index, identified by its IndexKey.
 * It carries suppliers for the owner store metadata, the reference metadata and the dictionary
 * factory, and none of them is called here. Visitors reach it through accept, and implies lets a
 * second action on the same index be recognised as covered.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.ISetIndexDictionariesConcurrentAction;
import com.ixdaro.store.structure.IUpdateAction;
import com.ixdaro.store.structure.IUpdateActionVisitor;
import com.ixdaro.store.structure.graph.IndexKey;
import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.function.Supplier;

/**
 * Basic implementation of {@link ISetIndexDictionariesConcurrentAction}.
 */
public class SetIndexDictionariesConcurrentAction implements ISetIndexDictionariesConcurrentAction {

	/** Fields of the index */
	protected final IndexKey indexKey;

	/** Metadata of the owner store */
	protected final Supplier<IStoreMetadata> storeMetadata;
	/** Metadata of the reference */
	protected final Supplier<IReferenceMetadata> referenceMetadata;
	/** Supplier of the dictionary factory */
	protected final Supplier<IPartitionDictionaryFactory> dictionaryFactory;

	@Override
	public void accept(final IUpdateActionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean implies(final IUpdateAction otherAction) {
		// Only another set-concurrent action on an equal index key is implied, so a rebuild action
		// on the same key gives false here, although a rebuild action implies this one.
		if (otherAction instanceof ISetIndexDictionariesConcurrentAction) {
			final ISetIndexDictionariesConcurrentAction action = (ISetIndexDictionariesConcurrentAction) otherAction;
			return this.indexKey.equals(action.getIndexKey());
		}
		return false;
	}


	@Override
	public String toString() {
		// Prints only the index key; the three suppliers are left out so that printing never calls
		// them.
		return "SetIndexDictionariesConcurrentAction(indexKey=" + this.getIndexKey() + ")";
	}

	public SetIndexDictionariesConcurrentAction(final IndexKey indexKey,
												final Supplier<IStoreMetadata> storeMetadata,
												final Supplier<IReferenceMetadata> referenceMetadata,
												final Supplier<IPartitionDictionaryFactory> dictionaryFactory) {
		super();
		this.indexKey = indexKey;
		// The suppliers are stored as given, not called, so the metadata and factory are resolved
		// later by whoever calls the getters.
		this.storeMetadata = storeMetadata;
		this.referenceMetadata = referenceMetadata;
		this.dictionaryFactory = dictionaryFactory;
	}

	@Override
	public IndexKey getIndexKey() {
		return this.indexKey;
	}

	@Override
	public Supplier<IStoreMetadata> getStoreMetadata() {
		return storeMetadata;
	}

	@Override
	public Supplier<IReferenceMetadata> getReferenceMetadata() {
		return referenceMetadata;
	}

	@Override
	public Supplier<IPartitionDictionaryFactory> getDictionaryFactory() {
		return dictionaryFactory;
	}
}
