package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordReader;

/**
 * A compiled condition that the records not matching its child match.
 */
public class NotCompiledCondition implements ICompiledCondition {

  protected final ICompiledCondition child;

  public NotCompiledCondition(ICompiledCondition child) {
    this.child = child;
  }

  @Override
  public ICompiledConditionInstance createInstance(int partitionId, Object[] parameters) {
    final ICompiledConditionInstance childInstance = this.child.createInstance(partitionId, parameters);
    // The negation of a condition that never matches matches every record.
    return childInstance.willNeverMatch()
        ? TrueCompiledCondition.TrueCompiledConditionInstance.INSTANCE
        : new NotCompiledConditionInstance(childInstance);
  }

  /** The instance negating its child. */
  public static class NotCompiledConditionInstance implements ICompiledConditionInstance {

    protected final ICompiledConditionInstance childInstance;

    public NotCompiledConditionInstance(ICompiledConditionInstance child) {
      this.childInstance = child;
    }

    @Override
    public boolean evaluate(IRecordReader r) {
      return !this.childInstance.evaluate(r);
    }

    @Override
    public boolean willNeverMatch() {
      // Whether the child matches every record is not known.
      return false;
    }
  }
}
