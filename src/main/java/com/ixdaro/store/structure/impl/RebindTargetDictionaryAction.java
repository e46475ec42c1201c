/*
 * Holds the owner store, reference name, store metadata supplier and per-partition dictionary
 * function for an update action that rebinds the target dictionary of a reference. Visitors reach
 * it through accept. Callers get new dictionaries from getNewDictionary, and redundant actions are
 * detected through implies.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.IRebindTargetDictionaryAction;
import com.ixdaro.store.structure.IUpdateAction;
import com.ixdaro.store.structure.IUpdateActionVisitor;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.IStoreMetadata;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Basic implementation of {@link IRebindTargetDictionaryAction}.
 */
public class RebindTargetDictionaryAction implements IRebindTargetDictionaryAction {

	/** The owner store */
	protected final String storeName;
	/** The reference */
	protected final String referenceName;

	/** Metadata of the store */
	protected final Supplier<IStoreMetadata> storeMetadata;

	/** Function building dictionary for each partition ID */
	protected final Function<Integer, IWritableDictionary<?>> dictionarySupplier;

	@Override
	public IWritableDictionary<?> getNewDictionary(int partitionId) {
		// The function is applied anew on each call, so whether repeated calls for one partition
		// share a dictionary depends only on the supplied function.
		return this.dictionarySupplier.apply(partitionId);
	}

	@Override
	public void accept(final IUpdateActionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean implies(final IUpdateAction otherAction) {
		// Only another rebind action can be implied, and only one with the same owner store and
		// reference name; every other action type gives false.
		if (otherAction instanceof IRebindTargetDictionaryAction) {
			final IRebindTargetDictionaryAction action = (IRebindTargetDictionaryAction) otherAction;
			return getStoreName().equals(action.getStoreName()) && this.referenceName.equals(action.getReferenceName());
		}
		return false;
	}


	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		// Prints only the store and reference names; the metadata supplier and dictionary function
		// are left out.
		b.append("RebindTargetDictionaryAction").append(" [");
		b.append("storeName=").append(this.storeName).append(", ");
		b.append("referenceName=").append(this.referenceName);
		b.append("]");
		return b.toString();
	}

	public RebindTargetDictionaryAction(final String storeName, final String referenceName,
										final Supplier<IStoreMetadata> storeMetadata,
										final Function<Integer, IWritableDictionary<?>> dictionarySupplier) {
		super();
		this.storeName = storeName;
		this.referenceName = referenceName;
		this.storeMetadata = storeMetadata;
		this.dictionarySupplier = dictionarySupplier;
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
		return storeMetadata;
	}
}
