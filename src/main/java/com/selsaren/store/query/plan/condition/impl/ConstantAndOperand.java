package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.IConstantOperand;

/**
 * A {@link IConstantOperand} that is an 'AND' operation on other {@link IConstantOperand}.
 * See {@link AAndOperand} for more details.
 * 
 */
public class ConstantAndOperand extends AAndOperand implements IConstantOperand {

	/**
	 * @param operandA 'A' operand of the 'AND' operation.
	 * @param operandB 'B' operand of the 'AND' operation.
	 */
	public ConstantAndOperand(IConstantOperand operandA, IConstantOperand operandB) {
		// Both operands are constant, so their AND is constant as well.
		super(operandA, operandB);
	}

}
