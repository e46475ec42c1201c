/*
 * Holds a constant operand cast to a set once, at construction, and maps its members to dictionary
 * positions on request. The static getPositions helper is also used by
 * DictionaryDynamicSetOperand.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.plan.condition.IConstantOperand;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.syvirel.fwk.util.impl.QfsCollections;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Set;

/**
 * Translates a "in" static condition where value are first converted to dictionary position using a
 * dictionary.
 */
public class DictionaryConstantSetOperand implements IConstantOperand, IDictionaryOperand {

  protected final Set<Object> values;
  protected final IDictionary<Object> dic;

  public DictionaryConstantSetOperand(IConstantCondition ecd, IDictionary<Object> dic) {
    assert dic != null;
    this.dic = dic;
    this.values = QfsCollections.castToSet(ecd.getOperand());
  }

  @Override
  public boolean hasAtMostOneValue() {
    return false;
  }

  @Override
  public Set<Object> getValue(Object[] parameters) {
    return values;
  }

  @Override
  public boolean canMatch(Object[] parameters) {
    // Only checks whether the set is empty. Values missing from the dictionary still count, so
    // this can return true while getPositions returns an empty set.
    return !this.values.isEmpty();
  }

  @Override
  public TIntSet getPositions(Object[] parameters) {
    return getPositions(this.dic, this.values);
  }

  /**
   * Builds a new hash set on every call and drops values whose lookup gives -1. For example, {a,
   * b, c} where only b is unknown yields two positions. Values that share a position collapse into
   * one entry.
   */
  public static TIntSet getPositions(IDictionary<Object> dictionary, Set<Object> operand) {

    final TIntSet positions = new TIntHashSet();
    for (Object value : operand) {
      final int position = dictionary.getPosition(value);
      if (position != -1) {
        positions.add(position);
      }
    }

    return positions;
  }
}
