/*
 * Set-valued operand taken from a query parameter and compared as raw objects. The parameter is
 * cast to a set again on each call.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.ixdaro.database.commons.internal.condition.IDynamicCondition;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.Set;

public class ObjectDynamicSetOperand extends ADynamicOperand {

  public ObjectDynamicSetOperand(IDynamicCondition ecd) {
    super(ecd.getParameterIndex());
  }

  @Override
  public boolean hasAtMostOneValue() {
    return false;
  }

  @Override
  public Set<Object> getValue(Object[] parameters) {
    return QfsCollections.castToSet(parameters[this.parameterIndex]);
  }

  @Override
  public boolean canMatch(Object[] parameters) {
    // An empty parameter set means no record can match.
    return !this.getValue(parameters).isEmpty();
  }
}
