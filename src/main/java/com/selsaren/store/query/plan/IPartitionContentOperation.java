package com.selsaren.store.query.plan;

import gnu.trove.list.TIntList;

/**
 * An operation searching the content of each partition of a store on some of its fields.
 */
public interface IPartitionContentOperation extends IPartitionOperation {

	/**
	 * @return how many rows the operation may select
	 */
	Selectivity getSelectivity();

	/**
	 * @return the indexes of the fields the operation searches on
	 */
	TIntList getFieldIndexes();

}
