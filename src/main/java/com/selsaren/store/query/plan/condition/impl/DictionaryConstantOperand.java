/*
 * Holds one fixed operand value and resolves it through a dictionary to the integer position that
 * position-based conditions compare against. A position of -1 means the value is absent from the
 * dictionary: canMatch then returns false and getPositions returns the shared empty set. Otherwise
 * getPositions returns a one-element set. The dictionary is queried again on every call rather
 * than once.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.plan.condition.IConstantOperand;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.trove.impl.QIntEmptySet;
import com.selsaren.trove.impl.QIntSingletonSet;

import gnu.trove.set.TIntSet;

import java.util.Collections;
import java.util.Set;

public class DictionaryConstantOperand implements IConstantOperand, IDictionaryOperand {

  protected final Object operand;
  protected final IDictionary<Object> dictionary;

  public DictionaryConstantOperand(IConstantCondition condition, IDictionary<Object> dictionary) {
    this.operand = condition.getOperand();
    this.dictionary = dictionary;
  }

  @Override
  public boolean hasAtMostOneValue() {
    return true;
  }

  @Override
  public boolean canMatch(Object[] parameters) {
    return this.getPosition() != -1;
  }

  @Override
  public TIntSet getPositions(Object[] parameters) {
    final int position = this.getPosition();
    if (position != -1) {
      return new QIntSingletonSet(position);
    } else {
      return QIntEmptySet.INSTANCE;
    }
  }

  protected int getPosition() {
    return this.dictionary.getPosition(this.operand);
  }

  @Override
  public Set<Object> getValue(Object[] parameters) {
    // Returns the raw value even when the dictionary has no position for it.
    return Collections.singleton(this.operand);
  }
}
