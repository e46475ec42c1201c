package com.selsaren.store.query.plan.condition;

/**
 * An operand whose values are given by the condition itself and do not depend on the parameters
 * of the query: its values can be read with <code>null</code> parameters.
 */
public interface IConstantOperand extends IOperand {
	// Marker interface
}
