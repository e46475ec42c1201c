package com.selsaren.store.query.plan;

import com.selsaren.store.query.condition.ICompiledOperation;

/**
 * An operation of a query plan, run on one store.
 */
public interface IOperation {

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
	ICompiledOperation compile(int limit);

	/**
	 * @return a human-readable summary of this operation
	 */
	String getSummary();

}
