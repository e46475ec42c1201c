/*
 * Base for operands that keep an int parameter index, fixed when the object is constructed.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.IOperand;

public abstract class ADynamicOperand implements IOperand {

	protected final int parameterIndex;

	protected ADynamicOperand(int parameterIndex) {
		this.parameterIndex = parameterIndex;
	}
}
