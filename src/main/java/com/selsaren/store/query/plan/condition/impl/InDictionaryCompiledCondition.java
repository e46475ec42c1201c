/*
 * Resolves the operand's positions once, when an instance is created, for the given parameters.
 * Each record is then matched by reading the int at fieldIndex and testing whether it is in that
 * position collection. When no position exists, the shared false instance is returned instead, so
 * callers can see willNeverMatch is true.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.record.IRecordReader;

import gnu.trove.TIntCollection;

/**
 * Compiled version of an "in" static condition. Value are first converted to dictionary position
 * using a dictionary and trove sets are used to speed up retrieving process.
 */
public class InDictionaryCompiledCondition implements ICompiledCondition {

  protected final int fieldIndex;
  public IDictionaryOperand valuesExtractor;

  public InDictionaryCompiledCondition(int fieldIndex, IDictionaryOperand valuesExtractor) {
    this.fieldIndex = fieldIndex;
    this.valuesExtractor = valuesExtractor;
  }

  @Override
  public ICompiledConditionInstance createInstance(int partitionId, Object[] parameters) {

    // These positions stay fixed for the life of the instance. A value missing from the dictionary
    // contributes no position.
    final TIntCollection values = this.valuesExtractor.getPositions(parameters);

    return values.isEmpty()
        ? FalseCompiledCondition.FalseCompiledConditionInstance.INSTANCE
        : new InDictionaryCompiledConditionInstance(values, this.fieldIndex);
  }

  protected static class InDictionaryCompiledConditionInstance implements ICompiledConditionInstance {

    protected final TIntCollection matches;

    protected final int fieldIndex;

    public InDictionaryCompiledConditionInstance(TIntCollection matches, int fieldIndex) {
      this.matches = matches;
      this.fieldIndex = fieldIndex;
    }

    @Override
    public boolean evaluate(IRecordReader r) {
      // The field is read as an int, so the record must hold the dictionary position at
      // fieldIndex, not the raw value. For example, positions {3, 7} match a record whose field
      // reads 7.
      return this.matches.contains(r.readInt(this.fieldIndex));
    }

    @Override
    public boolean willNeverMatch() {
      // Instances built by createInstance never hold an empty collection, so for those instances
      // this returns false.
      return this.matches.isEmpty();
    }
  }
}
