package com.selsaren.store.query.plan;

import com.selsaren.store.query.IQuery;

/**
 * Plans the operations of a query.
 */
public interface IQueryPlanner {

	/**
	 * @param query the query
	 * @param queryTree the tree of the stores involved in the query, with their conditions
	 * @return the plan of the query
	 */
	IQueryPlan getPlan(IQuery query, IQueryStoreTree queryTree);

}
