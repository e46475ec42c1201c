package com.selsaren.store.query.plan.condition;

/**
 * A condition compiled for a store, that creates the instances evaluating it on the records of a
 * partition for given query parameters.
 */
public interface ICompiledCondition {

	/**
	 * Creates an instance of this condition.
	 *
	 * @param partitionId the id of the partition whose records are evaluated
	 * @param parameters the parameters of the query
	 * @return the instance evaluating this condition with these parameters
	 */
	ICompiledConditionInstance createInstance(int partitionId, Object[] parameters);

}
