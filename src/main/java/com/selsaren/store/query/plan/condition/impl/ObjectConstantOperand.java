/*
 * Constant single-value operand compared as a raw object, with no dictionary lookup. It always
 * reports that it can match, and getValue wraps the stored value in a one-element set.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.selsaren.store.query.plan.condition.IConstantOperand;

import java.util.Collections;
import java.util.Set;

public class ObjectConstantOperand implements IConstantOperand {

  protected final Object operand;

  public ObjectConstantOperand(IConstantCondition description) {
    this.operand = description.getOperand();
  }

  @Override
  public boolean hasAtMostOneValue() {
    return true;
  }

  @Override
  public boolean canMatch(Object[] parameters) {
    return true;
  }

  @Override
  public Set<Object> getValue(Object[] parameters) {
    return Collections.singleton(this.operand);
  }
}
