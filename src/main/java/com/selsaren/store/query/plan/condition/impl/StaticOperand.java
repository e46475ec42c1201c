/*
 * Operand whose value and dictionary position were resolved in advance, so nothing is looked up at
 * query time. Both accessors ignore the parameters and wrap the stored value or position in
 * one-element sets.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.IConstantOperand;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.trove.impl.QIntSingletonSet;

import gnu.trove.set.TIntSet;

import java.util.Collections;
import java.util.Set;

/** {@link IConstantOperand} that contains a unique value corresponding to a dictionary position. */
public class StaticOperand implements IConstantOperand, IDictionaryOperand {

  protected final Object value;
  protected final int position;

  public StaticOperand(Object value, int position) {
    super();
    this.value = value;
    // Elsewhere -1 marks a value absent from the dictionary, so this operand must hold a real
    // position. The check runs only when assertions are enabled.
    assert position != -1;
    this.position = position;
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
    return Collections.singleton(this.value);
  }

  @Override
  public TIntSet getPositions(Object[] parameters) {
    return new QIntSingletonSet(this.position);
  }
}
