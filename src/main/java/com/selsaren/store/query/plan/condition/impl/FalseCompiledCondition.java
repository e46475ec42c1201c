/*
 * Condition that rejects every record. createInstance ignores its arguments and returns one
 * shared, stateless instance, which InDictionaryCompiledCondition also returns when no position
 * can match.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordReader;

/** {@link ICompiledCondition} that is always false. Does not need static fields or children. */
public class FalseCompiledCondition implements ICompiledCondition {

  @Override
  public ICompiledConditionInstance createInstance(int partitionId, Object[] parameters) {
    return FalseCompiledConditionInstance.INSTANCE;
  }

  public static class FalseCompiledConditionInstance implements ICompiledConditionInstance {

    /**
     * The private constructor keeps this the only instance, so callers can share it.
     */
    public static final ICompiledConditionInstance INSTANCE = new FalseCompiledConditionInstance();

    private FalseCompiledConditionInstance() {
      // private constructor
    }

    @Override
    public boolean evaluate(IRecordReader r) {
      return false;
    }

    @Override
    public boolean willNeverMatch() {
      // Lets callers skip evaluation entirely, since evaluate returns false for every record.
      return true;
    }
  }
}
