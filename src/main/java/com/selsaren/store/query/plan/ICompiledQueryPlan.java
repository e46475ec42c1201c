package com.selsaren.store.query.plan;

import com.selsaren.store.query.condition.ICompiledOperation;

/**
 * A compiled query plan: the compiled operations to run, in order.
 */
public interface ICompiledQueryPlan extends Iterable<ICompiledOperation> {

	/**
	 * @return the node of the base store of the query
	 */
	ITreeStoreNode getRootNode();

}
