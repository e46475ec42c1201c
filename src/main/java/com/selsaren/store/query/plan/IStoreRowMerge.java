package com.selsaren.store.query.plan;

/**
 * An operation that merges the rows matched in a store with the rows of another store, through a reference.
 */
public interface IStoreRowMerge extends IPartitionOperation {

	/**
	 * @return whether the rows are followed from the owner of the reference to its target
	 */
	boolean fromOwnerToTarget();

}
