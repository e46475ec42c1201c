/*
 * Single-value operand taken from the query parameters at the index kept by ADynamicOperand, and
 * resolved through a dictionary. canMatch and getPositions each repeat the lookup, with -1 meaning
 * absent, and then give false or the empty set respectively. getValue returns the raw parameter.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.ixdaro.database.commons.internal.condition.IDynamicCondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.trove.impl.QIntEmptySet;
import com.selsaren.trove.impl.QIntSingletonSet;

import gnu.trove.set.TIntSet;

import java.util.Collections;
import java.util.Set;

public class DictionaryDynamicOperand extends ADynamicOperand implements IDictionaryOperand {

  protected final IDictionary<Object> dictionary;

  public DictionaryDynamicOperand(IDynamicCondition condition, IDictionary<Object> dictionary) {
    super(condition.getParameterIndex());
    this.dictionary = dictionary;
  }

  @Override
  public boolean hasAtMostOneValue() {
    return true;
  }

  @Override
  public TIntSet getPositions(Object[] parameters) {
    final int position = this.getPosition(parameters);
    if (position != -1) {
      return new QIntSingletonSet(position);
    } else {
      return QIntEmptySet.INSTANCE;
    }
  }

  protected int getPosition(Object[] parameters) {
    // Indexes the parameters array directly, so the array must contain parameterIndex or an
    // ArrayIndexOutOfBoundsException is thrown.
    return this.dictionary.getPosition(parameters[this.parameterIndex]);
  }

  @Override
  public Set<Object> getValue(Object[] parameters) {
    return Collections.singleton(parameters[this.parameterIndex]);
  }

  @Override
  public boolean canMatch(Object[] parameters) {
    return this.getPosition(parameters) != -1;
  }
}
