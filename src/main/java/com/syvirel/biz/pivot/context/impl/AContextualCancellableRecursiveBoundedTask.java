package com.syvirel.biz.pivot.context.impl;

import com.selsaren.concurrent.impl.BoundedTask;
import com.syvirel.biz.pivot.context.IContext;

import java.util.concurrent.ForkJoinTask;

/**
 *
 * Recursive contextual cancelable bounded task using the {@link BoundedTask} utility class.
 * The underlying {@link BoundedTask} delegates to {@link #execute(int, int)} and {@link #merge(Object, Object)}.
 *
 * @param <V> return type of the task.
 */
public abstract class AContextualCancellableRecursiveBoundedTask<V> extends ContextualCancellableRecursiveTask<V>
        implements BoundedTask.IBoundedTaskExecutor<V> {


    private static final long serialVersionUID = 1L;

    protected final BoundedTask<V> action;

    protected final int size;
    protected final int from;
    protected final int to;


    /**
     * Constructor
     * @param contextToSet context to propagate to child tasks
     */
    protected AContextualCancellableRecursiveBoundedTask(IContext contextToSet, int size, int threshold) {
        // The root task covers the whole range, from 0 to size.
        this(contextToSet, 0, size, size, threshold);
    }

    /**
     * Constructor
     */
    protected AContextualCancellableRecursiveBoundedTask(
            IContext contextToSet,
            int from, int to, int size, int threshold) {
        super(contextToSet);

        this.size = size;
        this.from = from;
        this.to = to;

        // The BoundedTask splits ranges by threshold and calls back into this task's abstract
        // execute() and merge() methods.
        action = new BoundedTask<V>(size, threshold) {

            @Override

            protected V execute(int lo, int hi) throws Exception {
                return AContextualCancellableRecursiveBoundedTask.this.execute(lo, hi);
            }

            @Override
            protected V merge(V left, V right) {
                return AContextualCancellableRecursiveBoundedTask.this.merge(left, right);
            }

        };

    }

    /**
     * Executes the tasks between fromIndex and toIndex.
     */
    protected abstract V execute(int fromIndex, int toIndex) throws Exception;

    /**
     * Merges two sub-results.
     *
     * @param left Sub-result.
     * @param right Sub-result.
     * @return Merged result.
     */
    protected abstract V merge(V left, V right);

    @Override
    protected V compute() {
        try {
            // On failure, the task is completed exceptionally and null is returned. Callers must
            // check the task state rather than rely on the returned value.
            return action.computeRange(this, from, to);
        } catch (Exception ex) {
            completeExceptionally(ex);
            return null;
        }
    }

    @Override
    public ForkJoinTask<V> createTask(BoundedTask<V> action, int from, int to) {
        // Subtasks get the same context, so work on every sub-range sees the same context values.
        return new ContextualCancellableRecursiveBoundedTaskWrapper<V>(contextToSet, from, to, action);
    }
}
