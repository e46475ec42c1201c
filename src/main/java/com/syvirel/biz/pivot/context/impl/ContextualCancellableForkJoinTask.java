package com.syvirel.biz.pivot.context.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableForkJoinTask;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;

/**
 * Super type of contextual cancellable {@link java.util.concurrent.ForkJoinTask}
 * 
 * Sets a context during the task execution.
 * 
 *
 * @param <T>
 */
public abstract class ContextualCancellableForkJoinTask<T> extends CancellableForkJoinTask<T> {
	private static final long serialVersionUID = 1L;

	/** Context to set in this task. */
	protected final IContext contextToSet;
	/** The context snapshot to set in this task. */
	protected final IContextSnapshot contextSnapshotToSet;

	/**
	 * The context snapshot stored during the task execution, then used to restore original context in
	 * {@link #popExecutionContext()}
	 */
	protected IContextSnapshot previousContextSnapshot;

	/**
	 * Constructor
	 * 
	 * @param contextToSet
	 */
	protected ContextualCancellableForkJoinTask(IContext contextToSet) {
		this.contextToSet = contextToSet;
		// The snapshot is captured at construction, on the creating thread, not when the task
		// executes.
		this.contextSnapshotToSet = contextToSet != null ? contextToSet.getAllUser() : null;
	}

	/**
	 * Constructor
	 * 
	 * @param contextToSet
	 * @param contextSnapshotToSet
	 */
	protected ContextualCancellableForkJoinTask(IContext contextToSet, IContextSnapshot contextSnapshotToSet) {
		// Lets a caller pass a snapshot taken earlier, for example a parent's, instead of
		// re-reading the context.
		this.contextToSet = contextToSet;
		this.contextSnapshotToSet = contextSnapshotToSet;
	}

	/**
	 * Sets the underlying context snapshot to copy/propagate.
	 */
	@Override
	protected void pushExecutionContext() {
		// The parent's execution context is pushed first, then this task's values are applied on
		// top.
		super.pushExecutionContext();
		if (contextToSet != null) {
			// this method sets the contextSnapshot values to context and returns old (previous) values
			previousContextSnapshot = contextToSet.apply(contextSnapshotToSet);
		}
	}

	/**
	 * Restores previous context if any.
	 */
	@Override
	protected void popExecutionContext() {
		super.popExecutionContext();
		// Restores only when a context was applied. The saved snapshot is cleared only after
		// restore returns.
		if (contextToSet != null) {
			// restores previous context values.
			contextToSet.restore(previousContextSnapshot);
			previousContextSnapshot = null; // help Gc
		}
	}
}
