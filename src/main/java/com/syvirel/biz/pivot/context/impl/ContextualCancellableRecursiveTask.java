package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;

/**
 *
 * Cancellable, contextualized, recursive task.
 *
 *
 */
public abstract class ContextualCancellableRecursiveTask<T> extends ContextualCancellableForkJoinTask<T> {

  private static final long serialVersionUID = 1L;

  /** The task output */
  protected T result;

  /**
   * {@link java.util.concurrent.ForkJoinTask} with propagated context values.
   * 
   * @param contextToSet a propagated context
   */
  protected ContextualCancellableRecursiveTask(IContext contextToSet) {
    super(contextToSet);
  }

  /**
   * {@link java.util.concurrent.ForkJoinTask} with propagated context (snapshot) values.
   * 
   * @param contextToSet a propagated context
   * @param contextSnapshotToSet snapshot of all the context values
   */
  protected ContextualCancellableRecursiveTask(IContext contextToSet, IContextSnapshot contextSnapshotToSet) {
    super(contextToSet, contextSnapshotToSet);
  }

  /**
   * Compute the action
   * 
   * @return the computed output
   */
  protected abstract T compute();

  @Override
  protected boolean executeTask() {
    // Stored so getRawResult can return it after completion.
    result = compute();
    return true;
  }

  @Override
  public final T getRawResult() {
    // Final, together with setRawResult, so the result field is the only place the result is kept.
    return result;
  }

  @Override
  protected final void setRawResult(T value) {
    result = value;
  }
}
