/*
 * Adapts ContextualCancellableForkJoinTask to work with no result: subclasses implement compute(),
 * executeTask runs it and reports completion, and the raw result is fixed at null.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;

/**
 *
 * A recursive, unbounded task that sets context.
 *
 *
 */
public abstract class ContextualCancellableRecursiveAction extends ContextualCancellableForkJoinTask<Void> {
  private static final long serialVersionUID = 1L;

  protected ContextualCancellableRecursiveAction(IContext contextToSet) {
    super(contextToSet);
  }

  protected ContextualCancellableRecursiveAction(IContext contextToSet, IContextSnapshot contextSnapshotToSet) {
    super(contextToSet, contextSnapshotToSet);
  }

  /**
	 * Compute the action
	 */
  protected abstract void compute();

  @Override
  protected boolean executeTask() {
    compute();
    return true;
  }

  @Override
  public Void getRawResult() {
    return null;
  }

  /**
   * Nothing is stored, so any value passed here is dropped and getRawResult keeps returning null.
   */
  @Override
  protected void setRawResult(Void mustBeNull) {
  }
}
