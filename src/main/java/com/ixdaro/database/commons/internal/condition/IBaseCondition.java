package com.ixdaro.database.commons.internal.condition;

import com.selsaren.condition.ICondition;

/** A condition of one of the kinds of {@link ImplementationCode}. */
public interface IBaseCondition extends ICondition {

  /**
   * Returns the kind of this condition.
   *
   * @return the implementation code
   */
  ImplementationCode getImplementationCode();

  /**
   * Returns the sub-conditions of this condition, for the combining kinds ({@link
   * ImplementationCode#AND}, {@link ImplementationCode#OR}, {@link ImplementationCode#NOT}).
   *
   * @return the sub-conditions
   */
  ICondition[] getSubConditions();

  /**
   * Tells whether the operand of this condition is known before it is evaluated, or is a
   * parameter of the query.
   *
   * @return true for a constant operand
   */
  boolean hasConstantOperand();
}
