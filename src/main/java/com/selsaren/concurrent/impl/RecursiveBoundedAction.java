package com.selsaren.concurrent.impl;

import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

/**
 * {@link RecursiveAction} running a {@link BoundedAction} on its whole range, split in sub-tasks.
 */
public class RecursiveBoundedAction extends RecursiveAction implements BoundedAction.IBoundedActionExecutor {

	private static final long serialVersionUID = 1L;

	/** The action. */
	protected final transient BoundedAction action;

	/** The start of the range, included. */
	protected final int from;

	/** The end of the range, excluded. */
	protected final int to;

	/**
	 * Constructor of the task covering the whole range of the action.
	 *
	 * @param action the action
	 */
	public RecursiveBoundedAction(final BoundedAction action) {
		this(action, 0, action.getSize());
	}

	/**
	 * Constructor of the task covering a sub-range.
	 *
	 * @param action the action
	 * @param from the start of the range, included
	 * @param to the end of the range, excluded
	 */
	protected RecursiveBoundedAction(final BoundedAction action, final int from, final int to) {
		this.action = action;
		this.from = from;
		this.to = to;
	}

	/**
	 * Runs an action on its whole range in the current thread, with its sub-ranges in the current
	 * pool.
	 *
	 * @param action the action
	 * @throws Exception the failure of the action
	 */
	public static void execute(final BoundedAction action) throws Exception {
		new RecursiveBoundedAction(action).invoke();
	}

	@Override
	protected void compute() {
		try {
			this.action.computeRange(this, this.from, this.to);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			// A checked failure is kept as is, and rethrown by join and invoke
			completeExceptionally(e);
		}
	}

	@Override
	public ForkJoinTask<Void> createTask(final BoundedAction action, final int from, final int to) {
		return new RecursiveBoundedAction(action, from, to);
	}

}
