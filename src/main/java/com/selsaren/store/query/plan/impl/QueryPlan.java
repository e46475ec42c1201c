package com.selsaren.store.query.plan.impl;

import com.selsaren.store.query.plan.IOperation;
import com.selsaren.store.query.plan.IQueryPlan;

import java.util.List;

/**
 * Basic {@link IQueryPlan}: a list of operations.
 */
public class QueryPlan implements IQueryPlan {

	/** The operations, in the order they run */
	protected final List<IOperation> operations;

	/**
	 * Constructor.
	 *
	 * @param operations the operations, in the order they run
	 */
	public QueryPlan(final List<IOperation> operations) {
		this.operations = operations;
	}

	@Override
	public List<IOperation> getOperations() {
		return this.operations;
	}

	@Override
	public String toString() {
		return "QueryPlan " + this.operations;
	}

}
