package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordReader;

/**
 * A compiled condition that all the records match.
 */
public class TrueCompiledCondition implements ICompiledCondition {

  @Override
  public ICompiledConditionInstance createInstance(int partitionId, Object[] parameters) {
    return TrueCompiledConditionInstance.INSTANCE;
  }

  /** The instance matching every record. */
  public static class TrueCompiledConditionInstance implements ICompiledConditionInstance {

    /** The shared instance, since it has no state. */
    public static final ICompiledConditionInstance INSTANCE = new TrueCompiledConditionInstance();

    private TrueCompiledConditionInstance() {
      // private constructor
    }

    @Override
    public boolean evaluate(IRecordReader r) {
      return true;
    }

    @Override
    public boolean willNeverMatch() {
      return false;
    }
  }
}
