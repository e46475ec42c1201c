package com.selsaren.concurrent.impl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;

/** A bounded action is a task that has to execute on a defined range, from which it can split itself.
 * The aim to have a modifiable threshold in the case of cascading {@link ForkJoinPool}, in
 * a similar way {@link RecursiveAction} would do.
 */
public abstract class BoundedAction {
	/**
	 * Both start at -1 so the no-argument constructor leaves them unset; then executeAll runs no
	 * chunk, because 0 < -1 is false, unless getSize and getThreshold are overridden.
	 */
	protected int size = -1;
	protected int threshold = -1;
	/**
	 * Leaves the {@link #size} and {@link #threshold} default values.
	 */
	protected BoundedAction() {
	}
	/**
	 * Define the complete range of that action and the default threshold for splitting.
	 * @param size
	 * @param threshold
	 */
	protected BoundedAction(int size, int threshold) {
		this.size = size;
		this.threshold = threshold;
	}

	protected abstract void execute(int from, int to) throws Exception;

	public void executeAll() throws Exception {
		final int thr = getThreshold();
		final int size = getSize();
		// Walks the range in consecutive chunks of thr elements, the last one cut at size. For
		// example, size 10 and thr 4 give [0,4), [4,8) and [8,10). The threshold must be positive
		// or i never advances.
		for(int i = 0; i < size; i += thr) {
			this.execute(i,  Math.min(size, i + thr));
		}
	}

	public int getSize() {
		return this.size;
	}

	public int getThreshold() {
		return this.threshold;
	}
	/**
	 * Performs the execution of the task on a given interval, possibly splitting it
	 * into smaller tasks created by the given executor.
	 * @param exec
	 * @param from
	 * @param to
	 * @throws Exception
	 */
	public final void computeRange(IBoundedActionExecutor exec, int from, int to) throws Exception  {
		final int thr = getThreshold();
		// Splits only ranges wider than the threshold. For example, [0,10) with threshold 4 splits
		// at 5; each half of 5 splits again, into [0,2) and [2,5), down to ranges of at most 4.
		if((to - from) > thr) {
			int mid = (from + to) / 2;
			ForkJoinTask<?> forked = exec.createTask(this, mid, to);
			// The upper half is forked before the lower half runs here, so both halves can run at
			// the same time.
			forked.fork();
			Exception selfException = null;
			try {
				this.computeRange(exec, from, mid);
			} catch (Exception e) {
				selfException = e;
			}
			// Waits without throwing, so this thread's own failure and the forked one can both be
			// inspected before anything is rethrown.
			forked.quietlyJoin();
			final boolean abort = forked.isCompletedAbnormally();
			// When both halves failed, they are combined into one exception that carries both
			// failures as suppressed exceptions.
			if(abort && (selfException != null)) {
				BoundedActionException re = BoundedActionException.from(this, selfException, forked.getException());
				// Only the call covering the whole range [0, size) drops the action reference.
				// Inner levels keep it so that the parent's merge can recognise errors from the
				// same action and flatten them.
				if(from == 0 && to == this.size) {
					re.clear();
				}
				throw re;
			}
			if(selfException != null) {
				throw selfException;
			}
			else if (abort) {
				forked.join(); // forces the re-throw of the forked exception
			}
		} else {
			this.execute(from, to);
		}
	}

	public static interface IBoundedActionExecutor {
		ForkJoinTask<Void> createTask(BoundedAction action, int from, int to);
	}

	public static class BoundedActionException extends RuntimeException {

		private static final long serialVersionUID = 50800L;

		/** The action that failed. */
		protected BoundedAction action;

		public BoundedActionException(BoundedAction action) {
			super("Internal error while executing " + action);
			this.action = action;
		}

		public void clear() {
			this.action = null;
		}

		public static BoundedActionException from(BoundedAction action, Throwable f1, Throwable f2) {
			BoundedActionException e = new BoundedActionException(action);
			// The set drops a throwable that arrives twice, and it does not keep the order in
			// which they were gathered.
			Set<Throwable> suppressed = new HashSet<>();
			mergeOnSameAction(e, f1, suppressed);
			mergeOnSameAction(e, f2, suppressed);
			for(Throwable t: suppressed) {
				e.addSuppressed(t);
			}
			return e;
		}

		protected static void mergeOnSameAction(BoundedActionException targetError, Throwable errorToMerge, Set<Throwable> suppressed) {
			if(errorToMerge instanceof BoundedActionException) {
				BoundedActionException bae = (BoundedActionException) errorToMerge;
				// Errors of a cleared exception (null action) never match, so they are kept nested
				// rather than flattened.
				if(targetError.action.equals(bae.action)) {
					// flattens the errors already gathered for the same action
					Collections.addAll(suppressed, bae.getSuppressed());
					return;
				}
			}
			suppressed.add(errorToMerge);
		}
	}
}
