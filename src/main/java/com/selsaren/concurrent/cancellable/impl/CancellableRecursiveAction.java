package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;

/**
 * A recursive cancellable task without result.
 */
public abstract class CancellableRecursiveAction extends CancellableForkJoinTask<Void> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	protected CancellableRecursiveAction() {
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param interruptor used to cancel the task, unless a current task provides its own
	 */
	protected CancellableRecursiveAction(final IInterruptor interruptor) {
		super(interruptor);
	}

	/**
	 * Computes the action.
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

	@Override
	protected void setRawResult(final Void mustBeNull) {
		// No result
	}

}
