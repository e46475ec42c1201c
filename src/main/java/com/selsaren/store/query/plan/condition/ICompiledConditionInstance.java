package com.selsaren.store.query.plan.condition;

import com.selsaren.store.record.IRecordReader;

/**
 * A compiled condition bound to the parameters of a query, that tells which records match it.
 */
public interface ICompiledConditionInstance {

	/**
	 * @param record a record
	 * @return whether the record matches the condition
	 */
	boolean evaluate(IRecordReader record);

	/**
	 * @return <code>true</code> if no record can match the condition, so that it need not be evaluated
	 */
	boolean willNeverMatch();

}
