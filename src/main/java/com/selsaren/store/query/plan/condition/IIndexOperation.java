/*
 * Contract for an operation that reports the int id of an index.
 */
package com.selsaren.store.query.plan.condition;

public interface IIndexOperation {

	int getIndexId();

}
