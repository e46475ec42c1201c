package com.selsaren.concurrent.impl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;

/** A bounded action is a task that has to execute on a defined range, from which it can split itself.
 * The aim to have a modifiable threshold in the case of cascading {@link ForkJoinPool}, in
 * a similar way {@link RecursiveAction} would do.
 */
public abstract class LongBoundedAction {
	/**
	 * Same -1 defaults as the int version. The range is long but the threshold stays an int, so a
	 * single chunk never spans more than Integer.MAX_VALUE elements.
	 */
	protected long size = -1;
	protected int threshold = -1;
	/**
	 * Leaves the {@link #size} and {@link #threshold} default values.
	 */
	protected LongBoundedAction() {
	}
	/**
	 * Define the complete range of that action and the default threshold for splitting.
	 * @param size
	 * @param threshold
	 */
	protected LongBoundedAction(long size, int threshold) {
		this.size = size;
		this.threshold = threshold;
	}

	protected abstract void execute(long from, long to) throws Exception;

	public void executeAll() throws Exception {
		final int thr = getThreshold();
		final long size = getSize();
		// Steps through the whole long range thr elements at a time. For example, size 10 and thr
		// 3 give [0,3), [3,6), [6,9) and [9,10). A non-positive threshold never advances i.
		for(long i = 0; i < size; i += thr) {
			this.execute(i,  Math.min(size, i + thr));
		}
	}

	public long getSize() {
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
	public final void computeRange(ILongBoundedActionExecutor exec, long from, long to) throws Exception  {
		final int thr = getThreshold();
		// Ranges no wider than the threshold run directly; wider ones are halved. For example,
		// [0,8) with threshold 4 becomes [0,4) and [4,8), each executed as a whole.
		if((to - from) > thr) {
			long mid = (from + to) / 2;
			ForkJoinTask<?> forked = exec.createTask(this, mid, to);
			// Forks the upper half first so it can run while this thread recurses into [from,
			// mid).
			forked.fork();
			Exception selfException = null;
			try {
				this.computeRange(exec, from, mid);
			} catch (Exception e) {
				selfException = e;
			}
			// quietlyJoin leaves the forked failure unthrown, so it can be merged with the local
			// one rather than masking it.
			forked.quietlyJoin();
			final boolean abort = forked.isCompletedAbnormally();
			if(abort && (selfException != null)) {
				LongBoundedActionException re = LongBoundedActionException.from(this, selfException, forked.getException());
				// The action reference is cleared only when this call covers the full range, the
				// outermost level of the recursion.
				if(from == 0 && to == this.size) {
					re.clear();
				}
				throw re;
			}
			if(selfException != null) {
				throw selfException;
			}
			else if (abort) {
				// Reached only when the forked half alone failed; join rethrows that failure.
				forked.join(); // forces the re-throw of the forked exception
			}
		} else {
			this.execute(from, to);
		}
	}

	public static interface ILongBoundedActionExecutor {
		ForkJoinTask<Void> createTask(LongBoundedAction action, long from, long to);
	}

	public static class LongBoundedActionException extends RuntimeException {

		private static final long serialVersionUID = 50800L;

		/** The action that failed. */
		protected LongBoundedAction action;

		public LongBoundedActionException(LongBoundedAction action) {
			super("Internal error while executing " + action);
			this.action = action;
		}

		public void clear() {
			this.action = null;
		}

		public static LongBoundedActionException from(LongBoundedAction action, Throwable f1, Throwable f2) {
			LongBoundedActionException e = new LongBoundedActionException(action);
			// Duplicate throwables collapse into one entry, and suppressed order follows the set's
			// iteration order.
			Set<Throwable> suppressed = new HashSet<>();
			mergeOnSameAction(e, f1, suppressed);
			mergeOnSameAction(e, f2, suppressed);
			for(Throwable t: suppressed) {
				e.addSuppressed(t);
			}
			return e;
		}

		protected static void mergeOnSameAction(LongBoundedActionException targetError, Throwable errorToMerge, Set<Throwable> suppressed) {
			if(errorToMerge instanceof LongBoundedActionException) {
				LongBoundedActionException bae = (LongBoundedActionException) errorToMerge;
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
