package com.selsaren.util.impl;

import com.selsaren.concurrent.impl.SingleConsumerQueue;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * A consumer that processes the accepted items asynchronously, one at a time and in the order
 * they were accepted, in tasks that {@link #forkOrSubmitTask(ForkJoinTask) it schedules}.
 * <p>
 * Once {@link #complete()} is called and every item is processed, the consumer completes its
 * completer ({@link CountedCompleter#tryComplete()}), which must hold a pending count for it. A
 * failure completes the completer exceptionally.
 *
 * @param <T> the type of the items
 */
public abstract class AAsyncConsumer<T> implements Consumer<T> {

	/** The accepted items not yet processed. */
	protected final SingleConsumerQueue<T> queue = new SingleConsumerQueue<>();

	/** The completer notified when this consumer is done, may be {@code null}. */
	protected final CountedCompleter<?> completer;

	/** The number of items a task processes before it lets the pool run other tasks. */
	protected final int blockSize;

	/** Whether a task processing the items is scheduled or running. */
	protected final AtomicBoolean running = new AtomicBoolean();

	/** Whether the completer was notified. */
	protected final AtomicBoolean finished = new AtomicBoolean();

	/** Whether no more item will be accepted. */
	protected volatile boolean completed;

	/**
	 * Constructor.
	 *
	 * @param completer the completer notified when this consumer is done, may be {@code null}
	 * @param blockSize the number of items a task processes before it lets the pool run other
	 *        tasks
	 */
	protected AAsyncConsumer(final CountedCompleter<?> completer, final int blockSize) {
		this.completer = completer;
		this.blockSize = Math.max(1, blockSize);
	}

	/**
	 * Schedules a task.
	 *
	 * @param task the task
	 */
	protected abstract void forkOrSubmitTask(ForkJoinTask<?> task);

	/**
	 * Processes an item.
	 *
	 * @param item the item
	 */
	protected abstract void process(T item);

	/**
	 * Processes a node of the queue.
	 *
	 * @param node the node
	 */
	protected void process(final SingleConsumerQueue.INode<T> node) {
		process(node.getItem());
	}

	@Override
	public void accept(final T item) {
		if (completed) {
			throw new IllegalStateException("The consumer is already completed.");
		}
		queue.add(item);
		trySchedule();
	}

	/** Declares that no more item will be accepted. */
	public void complete() {
		completed = true;
		trySchedule();
	}

	/** Schedules a processing task if none is scheduled. */
	protected void trySchedule() {
		if (running.compareAndSet(false, true)) {
			forkOrSubmitTask(ForkJoinTask.adapt(this::drain));
		}
	}

	/** Processes a block of items, then schedules the next block or ends. */
	protected void drain() {
		try {
			for (int i = 0; i < blockSize; i++) {
				final SingleConsumerQueue.INode<T> node = queue.poll();
				if (node == null) {
					break;
				}
				process(node);
			}
		} catch (RuntimeException | Error e) {
			running.set(false);
			fail(e);
			return;
		}
		if (!queue.isEmpty()) {
			forkOrSubmitTask(ForkJoinTask.adapt(this::drain));
			return;
		}
		running.set(false);
		if (!queue.isEmpty()) {
			trySchedule();
		} else if (completed && finished.compareAndSet(false, true) && completer != null) {
			completer.tryComplete();
		}
	}

	/**
	 * Reports a failure to the completer.
	 *
	 * @param e the failure
	 */
	protected void fail(final Throwable e) {
		if (finished.compareAndSet(false, true) && completer != null) {
			completer.completeExceptionally(e);
		} else if (completer == null) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
		}
	}

}
