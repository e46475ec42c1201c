/*
 * Constant set operand compared as raw objects. The condition's operand is cast to a set once, at
 * construction, and the operand can match only when that set is non-empty.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.selsaren.store.query.plan.condition.IConstantOperand;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.Set;

public class ObjectConstantSetOperand implements IConstantOperand {

  protected Set<Object> value;

  public ObjectConstantSetOperand(IConstantCondition ecd) {
    this.value = QfsCollections.castToSet(ecd.getOperand());
  }

  @Override
  public boolean hasAtMostOneValue() {
    return false;
  }

  @Override
  public boolean canMatch(Object[] parameters) {
    return !this.value.isEmpty();
  }

  @Override
  public Set<Object> getValue(Object[] parameters) {
    // Returns the stored set itself, so any change a caller makes to it affects this operand.
    return this.value;
  }
}
