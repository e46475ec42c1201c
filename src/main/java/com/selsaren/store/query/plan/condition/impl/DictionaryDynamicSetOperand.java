/*
 * Set-valued operand read from a query parameter, cast to a set on each call, and converted to
 * dictionary positions through the shared helper in DictionaryConstantSetOperand.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.ixdaro.database.commons.internal.condition.IDynamicCondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.syvirel.fwk.util.impl.QfsCollections;

import gnu.trove.set.TIntSet;

import java.util.Set;

public class DictionaryDynamicSetOperand extends ADynamicOperand implements IDictionaryOperand {

  protected final IDictionary<Object> dic;

  public DictionaryDynamicSetOperand(IDynamicCondition ecd, IDictionary<Object> dic) {
    super(ecd.getParameterIndex());
    assert dic != null;
    this.dic = dic;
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
  public TIntSet getPositions(Object[] parameters) {

    final Set<Object> operand = this.getValue(parameters);

    return DictionaryConstantSetOperand.getPositions(this.dic, operand);
  }

  @Override
  public boolean canMatch(Object[] parameters) {
    // Returns true for any non-empty parameter set, even when none of its values are in the
    // dictionary. The parameter is cast again here rather than reused from another call.
    return !this.getValue(parameters).isEmpty();
  }
}
