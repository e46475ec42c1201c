package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordReader;

/**
 * A compiled condition that the records matching all its children match.
 */
public class AndCompiledCondition extends AParentCompiledCondition {

  public AndCompiledCondition(ICompiledCondition[] children) {
    super(children);
  }

  @Override
  protected ICompiledConditionInstance createThisInstance(
      ICompiledConditionInstance[] children) {
    return new AndCompiledConditionInstance(children);
  }

  /** The instance matching the records that all its children match. */
  public static class AndCompiledConditionInstance implements ICompiledConditionInstance {

    protected final ICompiledConditionInstance[] instanceChildren;

    public AndCompiledConditionInstance(ICompiledConditionInstance[] children) {
      this.instanceChildren = children;
    }

    @Override
    public boolean evaluate(IRecordReader r) {
      // Stops at the first child that does not match. With no children, every record matches.
      for (ICompiledConditionInstance child : this.instanceChildren) {
        if (!child.evaluate(r)) {
          return false;
        }
      }
      return true;
    }

    @Override
    public boolean willNeverMatch() {
      // One child that can never match is enough.
      for (ICompiledConditionInstance child : this.instanceChildren) {
        if (child.willNeverMatch()) {
          return true;
        }
      }
      return false;
    }
  }
}
