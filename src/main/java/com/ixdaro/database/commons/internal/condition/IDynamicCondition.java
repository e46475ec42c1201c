package com.ixdaro.database.commons.internal.condition;

/** A condition whose operand is a parameter given when the query is run. */
public interface IDynamicCondition extends IBaseCondition {

  /**
   * Returns the index of the parameter, -1 if not yet given.
   *
   * @return the parameter index
   */
  int getParameterIndex();

  /**
   * Returns the name of the parameter.
   *
   * @return the parameter name
   */
  String getParameterName();
}
