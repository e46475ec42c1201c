package jsr166.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;

import java.util.concurrent.CountedCompleter;

/**
 * Cancellable completer that splits a bounded action into forked sub-ranges
 * until each range fits under the action's threshold.
 */
public class ContextualCancellableCompleterBoundedAction
    extends
      ContextualCancellableCountedCompleter<Void> {

  private static final long serialVersionUID = 1L;

  /**
   * The starting index of the bounded action.
   */
  protected final int from;

  /**
   * The ending index of the bounded action.
   */
  protected final int to;

  /**
   * The action to be executed.
   */
  protected final CompletableBoundedAction action;

  /**
   * Constructor.
   *
   * @param parent
   *          The parent
   * @param contextToSet
   *          The context to set
   * @param action
   *          The action to execute
   */
  public ContextualCancellableCompleterBoundedAction(CountedCompleter<?> parent,
      IContext contextToSet, CompletableBoundedAction action) {
    super(parent, contextToSet);
    this.from = 0;
    // The root task covers the whole range from 0 to size.
    this.to = action.getSize();
    this.action = action;
  }

  /**
   * Constructor.
   *
   * @param parent
   *          The parent
   * @param from
   *          The starting index
   * @param to
   *          The ending index
   * @param action
   *          The action to run
   */
  protected ContextualCancellableCompleterBoundedAction(
      ContextualCancellableCompleterBoundedAction parent, int from, int to,
      CompletableBoundedAction action) {
    super(parent);
    this.from = from;
    this.to = to;
    this.action = action;
  }

  @Override
  protected void computeSafely() throws Throwable {
    CompletableBoundedAction action = this.action;
    int thr = action.getThreshold();
    int from = this.from;
    int to = this.to;
    int mid;
    ContextualCancellableCompleterBoundedAction subAction;

    // The upper half is forked as a child while this task keeps the lower half. It loops until the
    // range is at most the threshold, e.g. size 10 with threshold 3 forks [5,10), [2,5), [1,2) and
    // runs [0,1) here.
    while (to - from > thr) {
      // + binds tighter than >>>. The unsigned shift gives the midpoint even if from + to
      // overflows int: from 0, to 10 gives mid 5.
      mid = from + to >>> 1;
      subAction = new ContextualCancellableCompleterBoundedAction(this, mid, to,
          action);
      // The child is registered before it is forked, so it is counted before it can start.
      addChild(subAction);
      subAction.fork();
      to = mid;
    }

    // An empty range, e.g. size 0, executes nothing.
    if (to > from) {
      try {
        action.execute(this, from, to);
      } catch (Exception e) {
        // Exceptions from execute complete this task exceptionally instead of escaping. Errors are
        // not caught here.
        completeExceptionally(e);
      }
    }
  }

  public static abstract class CompletableBoundedAction {

    /**
     * -1 marks size and threshold as unset after the no-arg constructor; subclasses must set both
     * before use.
     */
    protected int size = -1;
    protected int threshold = -1;

    protected CompletableBoundedAction() {
      // default empty constructor
    }

    protected CompletableBoundedAction(int size, int threshold) {
      this.size = size;
      this.threshold = threshold;
    }

    public int getSize() {
      return size;
    }

    public int getThreshold() {
      return threshold;
    }

    public abstract void execute(ContextualCancellableCountedCompleter<?> parent,
        int from, int to) throws Exception;

  }

}
