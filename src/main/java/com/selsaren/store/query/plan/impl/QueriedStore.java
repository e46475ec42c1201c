package com.selsaren.store.query.plan.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.IStoreSearchBuilder;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Basic {@link IQueriedStore}.
 */
public class QueriedStore implements IQueriedStore {

	/** The metadata of the store */
	protected final IStoreMetadata store;

	/** The conditions on the fields of the store */
	protected final Collection<ICondition> conditions = new ArrayList<>();

	/** The builder of the search on the store */
	protected IStoreSearchBuilder storeSearchBuilder;

	/**
	 * Constructor.
	 *
	 * @param store the metadata of the store
	 */
	public QueriedStore(final IStoreMetadata store) {
		this.store = store;
	}

	@Override
	public IStoreMetadata getStore() {
		return this.store;
	}

	@Override
	public Collection<ICondition> getConditions() {
		return this.conditions;
	}

	@Override
	public IStoreSearchBuilder getStoreSearchBuilder() {
		return this.storeSearchBuilder;
	}

	@Override
	public void setStoreSearchBuilder(final IStoreSearchBuilder builder) {
		this.storeSearchBuilder = builder;
	}

	@Override
	public String toString() {
		return "QueriedStore [store=" + this.store.getName() + ", conditions=" + this.conditions + "]";
	}

}
