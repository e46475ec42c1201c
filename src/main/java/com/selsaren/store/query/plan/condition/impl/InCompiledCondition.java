package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.query.plan.condition.IOperand;
import com.selsaren.store.record.IRecordReader;

import java.util.Set;

/**
 * A compiled condition matching the records whose field value is one of the values of an operand,
 * for a field that is not dictionarized.
 */
public class InCompiledCondition implements ICompiledCondition {

  protected final int fieldIndex;

  protected final IOperand valuesExtractor;

  public InCompiledCondition(int fieldIndex, IOperand valuesExtractor) {
    this.fieldIndex = fieldIndex;
    this.valuesExtractor = valuesExtractor;
  }

  @Override
  public ICompiledConditionInstance createInstance(int partitionId, Object[] parameters) {
    // The values are resolved once per instance, not once per record.
    final Set<Object> values = this.valuesExtractor.getValue(parameters);
    return values.isEmpty()
        ? FalseCompiledCondition.FalseCompiledConditionInstance.INSTANCE
        : new InCompiledConditionInstance(values, this.fieldIndex);
  }

  /** The instance matching the records whose field value is in a set. */
  protected static class InCompiledConditionInstance implements ICompiledConditionInstance {

    protected final Set<Object> matches;

    protected final int fieldIndex;

    public InCompiledConditionInstance(Set<Object> matches, int fieldIndex) {
      this.matches = matches;
      this.fieldIndex = fieldIndex;
    }

    @Override
    public boolean evaluate(IRecordReader r) {
      return this.matches.contains(r.read(this.fieldIndex));
    }

    @Override
    public boolean willNeverMatch() {
      return this.matches.isEmpty();
    }
  }
}
