package com.selsaren.plan.impl.operations;

import com.selsaren.plan.ITransactionOperation;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionStore;

import gnu.trove.set.TIntSet;

import java.util.concurrent.CountedCompleter;

/**
 * Base class for all the commit operation.
 *
 *
 */
public abstract class ATransactionOperation implements ITransactionOperation {
	/**
	 * Name of the operation.
	 */
	protected final String name;
	/**
	 * {@link IMultiVersionStore} on which the operation is performed.
	 */
	protected final IMultiVersionStore store;

	/**
	 *
	 * @param name
	 * @param store {@link #store}
	 */
	protected ATransactionOperation(String name, IMultiVersionStore store) {
		super();
		this.name = name;
		this.store = store;
	}

	/**
	 * Runs only when this store's id is in lockedStores. Otherwise nothing is done and the pending
	 * count of sync is left unchanged.
	 */
	@Override
	public void performAsync(CountedCompleter<?> sync, TIntSet lockedStores, IDatastoreSchemaVersion previousVersion) {
		if (lockedStores.contains(this.store.getMetadata().getId())) {
			doPerformAsync(sync, previousVersion);
		}
	}

	/**
	 * Implementation of {@link #performAsync(CountedCompleter, TIntSet, IDatastoreSchemaVersion)}.
	 *
	 * @param sync
	 * @param previousVersion
	 */
	protected abstract void doPerformAsync(CountedCompleter<?> sync, IDatastoreSchemaVersion previousVersion);

	@Override
	public String getName() {
		return this.name;
	}
}
