/*
 * Set operand whose values and dictionary positions were computed in advance. Parameters are
 * ignored, and the stored set and positions are returned directly, without copying.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.IConstantOperand;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;

import gnu.trove.set.TIntSet;

import java.util.Set;

/** {@link IConstantOperand} that contains a set of values corresponding to a dictionary position. */
public class StaticSetOperand implements IConstantOperand, IDictionaryOperand {

  protected final Set<Object> value;
  protected final TIntSet positions;

  public StaticSetOperand(Set<Object> value, TIntSet positions) {
    this.value = value;
    // When assertions are enabled, every value must have a real position and there must be one
    // position per value. For example, values {a, b} need two positions.
    assert !positions.contains(-1);
    assert positions.size() == value.size();
    this.positions = positions;
  }

  @Override
  public boolean hasAtMostOneValue() {
    return false;
  }

  @Override
  public Set<Object> getValue(Object[] parameters) {
    return this.value;
  }

  @Override
  public boolean canMatch(Object[] parameters) {
    // Tests the positions rather than the values. By the size assertion, both are empty together.
    return !this.positions.isEmpty();
  }

  @Override
  public TIntSet getPositions(Object[] parameters) {
    return this.positions;
  }
}
