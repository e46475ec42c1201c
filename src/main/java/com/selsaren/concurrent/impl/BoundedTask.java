package com.selsaren.concurrent.impl;

import java.util.concurrent.ForkJoinTask;

/**
 * A task that computes a result on a range, from which it can split itself: the results of the
 * sub-ranges are {@link #merge(Object, Object) merged}. It is the counterpart of {@link BoundedAction}
 * for tasks with a result.
 *
 * @param <V> the type of the result
 */
public abstract class BoundedTask<V> {

	/** The size of the range, -1 when {@link #getSize()} is overridden. */
	protected int size = -1;

	/** The largest range computed without split, -1 when {@link #getThreshold()} is overridden. */
	protected int threshold = -1;

	/** Leaves the {@link #size} and {@link #threshold} default values. */
	protected BoundedTask() {}

	/**
	 * Constructor.
	 *
	 * @param size the size of the whole range
	 * @param threshold the largest range computed without split
	 */
	protected BoundedTask(final int size, final int threshold) {
		this.size = size;
		this.threshold = threshold;
	}

	/**
	 * Computes the result on a range.
	 *
	 * @param from the start of the range, included
	 * @param to the end of the range, excluded
	 * @return the result on the range
	 * @throws Exception if the computation fails
	 */
	protected abstract V execute(int from, int to) throws Exception;

	/**
	 * Merges the results of two adjacent ranges.
	 *
	 * @param left the result of the lower range
	 * @param right the result of the upper range
	 * @return the merged result
	 */
	protected abstract V merge(V left, V right);

	/**
	 * @return the size of the whole range
	 */
	public int getSize() {
		return this.size;
	}

	/**
	 * @return the largest range computed without split
	 */
	public int getThreshold() {
		return this.threshold;
	}

	/**
	 * Computes the result on a range, splitting it in two halves computed in parallel while it is
	 * larger than the threshold. The upper half is computed by a task created by the executor.
	 *
	 * @param exec creates the tasks of the upper halves
	 * @param from the start of the range, included
	 * @param to the end of the range, excluded
	 * @return the result on the range
	 * @throws Exception if the computation of a sub-range fails
	 */
	public V computeRange(final IBoundedTaskExecutor<V> exec, final int from, final int to) throws Exception {
		if (to - from > Math.max(1, getThreshold())) {
			final int mid = (from + to) >>> 1;
			final ForkJoinTask<V> forked = exec.createTask(this, mid, to);
			forked.fork();
			final V left;
			try {
				left = computeRange(exec, from, mid);
			} catch (Exception e) {
				forked.quietlyJoin();
				if (forked.isCompletedAbnormally() && forked.getException() != e) {
					e.addSuppressed(forked.getException());
				}
				throw e;
			}
			return merge(left, forked.join());
		} else {
			return execute(from, to);
		}
	}

	/**
	 * Creates the tasks computing sub-ranges of a {@link BoundedTask}.
	 *
	 * @param <V> the type of the result
	 */
	public interface IBoundedTaskExecutor<V> {

		/**
		 * Creates the task computing a sub-range.
		 *
		 * @param action the bounded task
		 * @param from the start of the sub-range, included
		 * @param to the end of the sub-range, excluded
		 * @return the task
		 */
		ForkJoinTask<V> createTask(BoundedTask<V> action, int from, int to);
	}

}
