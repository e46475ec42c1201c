package com.selsaren.store.query.plan;

import java.util.List;

/**
 * The plan of a query: the operations to run, one per store, in order.
 */
public interface IQueryPlan {

	/**
	 * @return the operations of the plan, in the order they run
	 */
	List<IOperation> getOperations();

}
