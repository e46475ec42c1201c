package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;

/**
 * A recursive cancellable task with a result.
 *
 * @param <T> the type of the result
 */
public abstract class CancellableRecursiveTask<T> extends CancellableForkJoinTask<T> {

	private static final long serialVersionUID = 1L;

	/** The result of the task. */
	protected T result;

	/** Constructor. */
	protected CancellableRecursiveTask() {
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param interruptor used to cancel the task, unless a current task provides its own
	 */
	protected CancellableRecursiveTask(final IInterruptor interruptor) {
		super(interruptor);
	}

	/**
	 * Computes the result.
	 *
	 * @return the result
	 */
	protected abstract T compute();

	@Override
	protected boolean executeTask() {
		this.result = compute();
		return true;
	}

	@Override
	public final T getRawResult() {
		return this.result;
	}

	@Override
	protected final void setRawResult(final T value) {
		this.result = value;
	}

}
