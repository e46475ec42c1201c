package com.selsaren.store.query.plan;

/**
 * An operation run on each partition of a store, as a step of a store search.
 */
public interface IPartitionOperation {

	/**
	 * @return the estimated cost of this operation
	 */
	int getCost();

	/**
	 * Compiles this operation.
	 *
	 * @param limit the maximum number of rows to find, 0 for no limit
	 * @return the compiled operation
	 */
	ICompiledPartitionOperation compile(int limit);

	/**
	 * @param queriedStore the store the operation runs on
	 * @return a human-readable summary of this operation
	 */
	String getSummary(IQueriedStore queriedStore);

}
