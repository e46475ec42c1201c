/*
 * Concrete AND of two operands, with all behaviour inherited from AAndOperand.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.IOperand;

public class AndOperand extends AAndOperand {
	public AndOperand(IOperand left, IOperand right) {
		super(left, right);
	}
}
