package com.selsaren.store.query.plan;

import com.syvirel.fwk.IPair;

import gnu.trove.set.TIntSet;

import java.util.List;

/**
 * Monitors the queries run on a datastore, collecting the sets of fields that the queries look up
 * without an index, to recommend the indexes to create on the stores.
 */
public interface IDatastoreQueryMonitor {

	/** Starts collecting the indexing candidates. */
	void enableStoreIndexRecommendation();

	/** Stops collecting the indexing candidates. */
	void disableStoreIndexRecommendation();

	/**
	 * Forgets the indexing candidates collected for a store.
	 *
	 * @param storeId the id of the store
	 */
	void clearStoreIndexRecommendation(int storeId);

	/**
	 * @param storeId the id of the store
	 * @return the sets of fields worth indexing in the store, each with the number of queries that looked them up
	 */
	List<IPair<TIntSet, Integer>> recommendStoreIndexes(int storeId);

	/**
	 * @return whether the indexing candidates are collected
	 */
	boolean isStoreIndexRecommendationEnabled();

	/**
	 * Records that a query looked up the given fields of a store without an index.
	 *
	 * @param storeId the id of the store
	 * @param fields the fields looked up
	 */
	void contributeIndexingCandidates(int storeId, TIntSet fields);

}
