package com.selsaren.dic.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.cancellable.impl.ExceptionInterruptor;
import com.selsaren.concurrent.impl.ConcurrentStack;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Implements a reshaping action to apply to a ConcurrentDictionary. The underlying dictionary is
 * reshaped using parallel tasks that actually recompute the new keys addresses in it.
 *
 * @param <K> The type of keys to reshape
 */
public class ChristmasDictionaryResizeAction<K> {
	/** The tasks still to run. */
	private final ConcurrentStack<RehashAction<K>> rehashActions;

	/**
	 * The latch to control the completion of the action. It also allows to check if their is
	 * remaining tasks to complete.
	 */
	private final CountDownLatch remainingActions;

	private final ExceptionInterruptor interruptor;

	private final InnerChristmasDictionary<K> resizedDictionary;

	private final Consumer<? super InnerChristmasDictionary<K>> onCompletion;

	protected ChristmasDictionaryResizeAction(
			InnerChristmasDictionary<K> currentDictionary,
			final InnerChristmasDictionary<K> resizedDictionary,
			final int newOrder,
			Consumer<? super InnerChristmasDictionary<K>> onCompletion) {

		this.resizedDictionary = resizedDictionary;
		this.rehashActions = new ConcurrentStack<>();
		this.interruptor = new ExceptionInterruptor();
		this.createRehashActions(currentDictionary, newOrder, this.interruptor);
		// The latch can only be sized after every task has been created and pushed onto the stack.
		this.remainingActions = new CountDownLatch(this.rehashActions.size());
		this.onCompletion = onCompletion;
	}

	protected void createRehashActions(
			InnerChristmasDictionary<K> currentDictionary,
			final int newOrder,
			final ExceptionInterruptor interruptor) {
		final int numberOfActions = computeNumTasks(newOrder);
		/*
		 * First create all tasks, without launching them: they won't complete without all tasks
		 * being created.
		 */
		long range = 1 << (RehashAction.SPLIT_THRESHOLD_ORDER);
		// Each task covers 2^12 = 4096 slots, so the tasks tile [0, 2^newOrder) exactly; for
		// example, newOrder 16 gives 16 tasks with the cursor ending at 65536.
		long cursor = 0;
		for (int i = 0; i < numberOfActions; i++) {
			final long from = cursor;
			cursor += range;
			final long to = cursor;
			this.rehashActions.push(new RehashAction<>(interruptor, currentDictionary, this.resizedDictionary, from, to, this::afterCompute));
		}
		assert cursor == (1 << newOrder);
	}

	/**
	 * Compute the total number of tasks that will rehash fragments of the dictionary.
	 * 
	 * @param order The order of the underlying dictionary chunk (2^order).
	 * @return The total number of tasks.
	 */
	private int computeNumTasks(final int order) {
		// Only meaningful for order >= SPLIT_THRESHOLD_ORDER; order 12 gives 1 task and order 14
		// gives 4.
		return (1 << (order - RehashAction.SPLIT_THRESHOLD_ORDER));
	}

	/**
	 * Tells if the index is too large to perform a single threaded rehash, and that a parallel task rehash
	 * is required.
	 * 
	 * @param order The order of the underlying dictionary chunk (2^order).
	 * @return {@code true} if a parallel method must be used to reshape the dictionary, {@code false}
	 *         otherwise.
	 */
	public static boolean useParallelResizing(final int order) {
		return order >= RehashAction.SPLIT_THRESHOLD_ORDER;
	}

	/**
	 * Called by each {@link RehashAction} task when it is done; the last one triggers
	 * {@link #onCompletion}.
	 */
	protected synchronized void afterCompute() {
		// Completion runs before the final countDown, so threads waiting in helpComplete are
		// released only after the resized dictionary has been handed over.
		if (this.remainingActions.getCount() == 1L) {
			// The last batch finished its task, it must start the completion.
			this.onCompletion.accept(this.resizedDictionary);
		}
		this.remainingActions.countDown();
	}

	/**
	 * Method called by the dictionary when requested to reshape, as it must wait for the
	 * completion of the underlying reshaping tasks before returning.
	 *
	 * <p>
	 * A calling thread will help in the completion of the action by also taking some rehashing
	 * tasks.
	 */
	protected void helpComplete() {
		// Process all the rehashing tasks, as all threads should participate.
		RehashAction<K> task;
		while ((task = this.rehashActions.pop()) != null) {
			task.run();
		}

		/*
		 * Now all tasks have either been submitted or run-in-place. One last wait in case
		 * some other tasks are still running.
		 */
		try {
			boolean success;
			do {
				// Waits in one-minute slices and checks the interruptor between them, instead of
				// blocking with no bound while other threads finish their tasks.
				success = this.remainingActions.await(1, TimeUnit.MINUTES);
				if (!success) {
					this.interruptor.checkInterruption();
				}
			} while (!success);

		} catch (final InterruptedException ie) {
			throw new IxdaRoRuntimeException("Interrupted while waiting for a ResizeAction to complete (remaining: " + this.remainingActions.getCount() + ").", ie);
		}

		// Checked once more after the latch opens, so a failure recorded by any task is noticed
		// even when the wait succeeded.
		this.interruptor.checkInterruption();
	}

	/**
	 * Method called when a resize action needs to be cancelled, typically when the query is interrupted.
	 */
	protected synchronized void cancel() {
		// Reducing the count prevents the remaining tasks from triggering the completion of the action.
		while (this.remainingActions.getCount() > 0) {
			// We drain every pending and running tasks from the pending stack.
			this.rehashActions.pop();
			// Driving the count to zero also releases threads blocked in helpComplete.
			this.remainingActions.countDown();
		}
	}

	/**
	 * A sub-task for rehashing a range of slots of an index.
	 *
	 * @param <K> The type of key data to reshape.
	 */
	protected static final class RehashAction<K> extends ConcurrentStack.ANode<RehashAction<K>> {
		/** Order of the number of slots rehashed by a single action, and minimum order for a parallel resize. */
		protected static final int SPLIT_THRESHOLD_ORDER = 12;

		protected final ExceptionInterruptor interruptor;

		/** The old dictionary which needs to be rehashed. */
		protected final InnerChristmasDictionary<K> oldDic;

		/** The new dictionary in which the old data is reinjected. */
		protected final InnerChristmasDictionary<K> newDic;

		protected final long from;

		/** Exclusive end slot of this action. */
		protected final long to;

		protected final Runnable afterCompute;

		public RehashAction(final ExceptionInterruptor interruptor,
				final InnerChristmasDictionary<K> oldDic,
				final InnerChristmasDictionary<K> newDic,
				final long from,
				final long to,
				final Runnable afterCompute) {
			this.interruptor = interruptor;
			this.oldDic = oldDic;
			this.newDic = newDic;
			this.from = from;
			this.to = to;
			this.afterCompute = afterCompute;
		}

		/**
		 * Rehashes the slots of this action's range from the old dictionary into the new one.
		 * Any failure is reported to the interruptor.
		 */
		public void run() {
			// A skipped task must still count down, or the latch never reaches zero and the
			// waiters keep looping.
			if (this.interruptor.isInterrupted()) {
				this.afterCompute.run();
				return;
			}
			try {
				final int oldChunkOrder = this.oldDic.htChunkOrder;
				final int oldChunkMask = (1 << oldChunkOrder) - 1;
				// Example: with oldChunkOrder 14, from 16384 and to 20480 both fall in chunk 1,
				// and the in-chunk range is 0..4095 inclusive.
				final int oldChunkId = (int) (this.from >>> oldChunkOrder);

				// partialRehash receives a single chunk, so the whole range must lie inside it.
				if (oldChunkId != (this.to - 1) >>> oldChunkOrder) {
					throw new IllegalArgumentException(
							"The starting and end slots do not belong to the same chunk. Order=" + oldChunkOrder + " From=" + this.from + " To=" + this.to);
				}

				this.newDic.partialRehash(this.oldDic,
						this.oldDic.hashTable[oldChunkId],
						(int) (this.from & oldChunkMask),
						(int) ((this.to - 1) & oldChunkMask));
			} catch (final RuntimeException e) {
				// Failures are recorded rather than rethrown, so the finally block still counts
				// this task down.
				this.interruptor.interrupt(e);
			} finally {
				this.afterCompute.run();
			}
		}
	}
}
