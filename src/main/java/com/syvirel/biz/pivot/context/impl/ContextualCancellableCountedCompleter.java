package com.syvirel.biz.pivot.context.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;

import java.util.concurrent.CountedCompleter;

/**
 * Contextual counted completer.
 * 
 * Sets a context during the task execution.
 * 
 * 
 */
public abstract class ContextualCancellableCountedCompleter<T> extends CancellableCountedCompleterWithChildren<T> {
	private static final long serialVersionUID = 1L;

	/** Context to set in this task. */
	protected final IContext contextToSet;
	/** The context snapshot to set in this task. */
	protected final IContextSnapshot contextSnapshotToSet;

	/**
	 * The context snapshot stored during the task execution, then used to restore original context in {@link #restoreContext()}
	 */
	protected IContextSnapshot previousContextSnapshot;

	/**
	 * Copy constructor
	 * 
	 * @param completer
	 */
	protected ContextualCancellableCountedCompleter(ContextualCancellableCountedCompleter<?> completer) {
		// The source completer becomes the parent. Its context and existing snapshot are reused,
		// and no new snapshot is taken.
		this(completer, completer.contextToSet, completer.contextSnapshotToSet);
	}

	/**
	 * Parent/child constructor
	 * 
	 * @param completer
	 * @param contextToSet
	 */
	protected ContextualCancellableCountedCompleter(CountedCompleter<?> completer, IContext contextToSet) {
		// The snapshot is taken now, on the constructing thread. Context changes made after
		// construction do not reach this task.
		this(completer, contextToSet, contextToSet != null ? contextToSet.getAllUser() : null);
	}

	/**
	 * Interruptor constructor (root)
	 * 
	 * @param interruptor
	 * @param contextToSet
	 */
	protected ContextualCancellableCountedCompleter(IInterruptor interruptor, IContext contextToSet) {
		super(interruptor);
		this.contextToSet = contextToSet;
		// A null context gives a null snapshot, and setContext/restoreContext then do nothing.
		this.contextSnapshotToSet = contextToSet != null ? contextToSet.getAllUser() : null;
	}

	/**
	 * Parent/child constructor
	 * 
	 * @param completer
	 * @param contextToSet
	 * @param contextSnapshotToSet
	 */
	protected ContextualCancellableCountedCompleter(CountedCompleter<?> completer, IContext contextToSet, IContextSnapshot contextSnapshotToSet) {
		super(completer);
		this.contextToSet = contextToSet;
		this.contextSnapshotToSet = contextSnapshotToSet;
	}

	/**
	 * Sets the underlying context snapshot to copy/propagate.
	 */
	protected void setContext() {
		IContext context = this.contextToSet;
		IContextSnapshot contextSnapshot = this.contextSnapshotToSet;
		// With no context, the task runs with whatever context the worker thread already has.
		if (context != null) {
			// this method sets the contextSnapshot values to context and returns old (previous) values
			previousContextSnapshot = context.apply(contextSnapshot);
		}
	}

	/**
	 * Restores previous context if any.
	 */
	protected void restoreContext() {
		IContext context = this.contextToSet;
		IContextSnapshot previousContextSnapshot = this.previousContextSnapshot;
		// Cleared before restore, so the snapshot is not retained even if restore throws.
		this.previousContextSnapshot = null; // help Gc
		if (context != null) {
			// restores previous context values.
			context.restore(previousContextSnapshot);
		}
	}

	/**
	 * Sets a propagated context and executes {@link CancellableCountedCompleterWithChildren#execSafely()}.
	 */
	@Override
	protected void execSafely() throws Throwable {
		// Applied before the body runs, so the task code sees the propagated values.
		setContext();
		super.execSafely();
	}

	/**
	 * Executes {@link CancellableCountedCompleterWithChildren#afterExec(Throwable)} and restores previous context
	 */
	@Override
	protected void afterExec(Throwable t) {
		// Restored only after the parent hook, so completion handling still runs under this task's
		// context.
		super.afterExec(t);
		restoreContext();
	}
}
