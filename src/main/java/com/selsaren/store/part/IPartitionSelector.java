package com.selsaren.store.part;

import gnu.trove.set.TIntSet;

/**
 * Implementations return a subset of partitionIds, chosen using the query parameters.
 */
public interface IPartitionSelector {

	/**
	 * Returns a subset of the partitions from the partition ids list to run the query on
	 *
	 * @param partitionIds
	 * @param queryParameters
	 */
	public TIntSet getPartitionsToRunOn(TIntSet partitionIds, Object[] queryParameters);

}
