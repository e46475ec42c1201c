/*
 * Disjunction of child conditions. createThisInstance receives the child instances and wraps them
 * in an instance that accepts a record when any child accepts it.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordReader;

public class OrCompiledCondition extends AParentCompiledCondition {

  public OrCompiledCondition(ICompiledCondition[] children) {
    super(children);
  }

  @Override
  protected ICompiledConditionInstance createThisInstance(
      ICompiledConditionInstance[] children) {
    return new OrCompiledConditionInstance(children);
  }

  public static class OrCompiledConditionInstance implements ICompiledConditionInstance {

    protected final ICompiledConditionInstance[] instanceChildren;

    public OrCompiledConditionInstance(ICompiledConditionInstance[] children) {
      this.instanceChildren = children;
    }

    @Override
    public boolean evaluate(IRecordReader r) {

      // Stops at the first child that accepts the record, so later children are not evaluated.
      // With no children the result is false.
      for (ICompiledConditionInstance child : this.instanceChildren) {
        if (child.evaluate(r)) {
          return true;
        }
      }

      return false;
    }

    @Override
    public boolean willNeverMatch() {

      // Returns true only when every child reports it can never match. An empty child array also
      // gives true, which agrees with evaluate returning false.
      for (ICompiledConditionInstance child : this.instanceChildren) {
        if (!child.willNeverMatch()) {
          return false;
        }
      }

      return true;
    }
  }
}
