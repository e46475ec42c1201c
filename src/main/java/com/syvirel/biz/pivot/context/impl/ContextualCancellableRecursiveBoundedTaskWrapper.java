package com.syvirel.biz.pivot.context.impl;

import com.selsaren.concurrent.impl.BoundedTask;
import com.syvirel.biz.pivot.context.IContext;

import java.util.concurrent.ForkJoinTask;

/**
 * {@link ContextualCancellableRecursiveTask} for recursive range actions.
 * 
 * Sets context during its execution.
 * 
 *
 * @param <V> Type of task result
 */
public class ContextualCancellableRecursiveBoundedTaskWrapper<V> extends ContextualCancellableRecursiveTask<V> implements BoundedTask.IBoundedTaskExecutor<V> {
  private static final long serialVersionUID = 1L;

  /** First index of the sub-task range */
  protected final int from;
  /** Last index of the sub-task range */
  protected final int to;
  /** The action operating on sub-tasks */
  protected final BoundedTask<V> action;

  /**
   * Constructor. Root task constructor.
   * 
   * @param contextToSet updated {@link IContext} that will be set in the task.
   * @param action action to compute in the range
   */
  public ContextualCancellableRecursiveBoundedTaskWrapper(IContext contextToSet, BoundedTask<V> action) {
    // A root task covers the whole range, from 0 to action.getSize().
    this(contextToSet, 0, action.getSize(), action);
  }

  /**
   * Constructor. Sub-task constructor.
   * 
   * @param contextToSet propagated {@link IContext}
   * @param from first index of the sub-task range
   * @param to last index of the sub-task range
   * @param action the action operating on sub-tasks
   */
  protected ContextualCancellableRecursiveBoundedTaskWrapper(IContext contextToSet, int from, int to, BoundedTask<V> action) {
    super(contextToSet);
    this.from = from;
    this.to = to;
    this.action = action;
  }

  @Override
  protected V compute() {
    try {
      // computeRange may split the range through createTask, which builds child wrappers.
      return action.computeRange(this, from, to);
    } catch (Exception ex) {
      // Any Exception completes this task exceptionally and compute returns null. Errors are not
      // caught.
      completeExceptionally(ex);
    }

    return null;
  }

  @Override
  public ForkJoinTask<V> createTask(BoundedTask<V> action, int from, int to) {
    // Children share the IContext, but each takes a fresh snapshot with getAllUser when created,
    // on the thread calling createTask.
    return new ContextualCancellableRecursiveBoundedTaskWrapper<V>(contextToSet, from, to, action);
  }
}
