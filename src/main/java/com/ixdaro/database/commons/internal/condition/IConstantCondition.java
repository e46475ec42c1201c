package com.ixdaro.database.commons.internal.condition;

/** A condition whose operand is a constant value. */
public interface IConstantCondition extends IBaseCondition {

  /**
   * Returns the value the field is compared to.
   *
   * @return the operand
   */
  Object getOperand();
}
