package com.selsaren.store.query.plan;

import com.selsaren.condition.ICondition;
import com.selsaren.store.IStoreMetadata;

import java.util.Collection;

/**
 * A store involved in a query, with the conditions of the query that apply to its fields.
 */
public interface IQueriedStore {

	/**
	 * @return the metadata of the store
	 */
	IStoreMetadata getStore();

	/**
	 * @return the conditions on the fields of the store, to which conditions can be added
	 */
	Collection<ICondition> getConditions();

	/**
	 * @return the builder of the search on this store, <code>null</code> until set
	 */
	IStoreSearchBuilder getStoreSearchBuilder();

	/**
	 * @param builder the builder of the search on this store
	 */
	void setStoreSearchBuilder(IStoreSearchBuilder builder);

}
