/*
 * Single-value operand read from the query parameter at parameterIndex and compared as a raw
 * object. It never rules out a match in advance, and getValue wraps the parameter in a one-element
 * set, including when the parameter is null.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.ixdaro.database.commons.internal.condition.IDynamicCondition;

import java.util.Collections;
import java.util.Set;

public class ObjectDynamicOperand extends ADynamicOperand {

  public ObjectDynamicOperand(IDynamicCondition description) {
    super(description.getParameterIndex());
  }

  @Override
  public boolean hasAtMostOneValue() {
    return true;
  }

  @Override
  public Set<Object> getValue(Object[] parameters) {
    return Collections.singleton(parameters[this.parameterIndex]);
  }

  @Override
  public boolean canMatch(Object[] parameters) {
    return true;
  }
}
