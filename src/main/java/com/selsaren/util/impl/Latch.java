package com.selsaren.util.impl;

import com.selsaren.util.ILatch;
import com.selsaren.util.InterruptedTaskException;

/**
 * Default {@link ILatch}, created through the registry.
 */
public class Latch implements ILatch {

	/** The number of running tasks. */
	protected int count;

	/** Whether no more task is expected. */
	protected boolean shutdown;

	/** Whether the completion ran. */
	protected boolean completed;

	/** The completion action. */
	protected Runnable completion;

	@Override
	public synchronized void increment() {
		if (completed) {
			throw new IllegalStateException("The latch is already completed.");
		}
		count++;
	}

	@Override
	public void decrement() {
		final boolean complete;
		synchronized (this) {
			if (count == 0) {
				throw new IllegalStateException("No task is registered in the latch.");
			}
			complete = --count == 0 && shutdown && !completed;
			completed |= complete;
		}
		if (complete) {
			complete();
		}
	}

	@Override
	public synchronized void setCompletion(final Runnable completion) {
		this.completion = completion;
	}

	@Override
	public void shutdown() {
		final boolean complete;
		synchronized (this) {
			shutdown = true;
			complete = count == 0 && !completed;
			completed |= complete;
		}
		if (complete) {
			complete();
		}
	}

	@Override
	public void awaitCompletion() {
		shutdown();
		synchronized (this) {
			while (!completed || completion != null) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InterruptedTaskException(e);
				}
			}
		}
	}

	/** Runs the completion action, then wakes up the waiting threads. */
	protected void complete() {
		final Runnable action;
		synchronized (this) {
			action = completion;
		}
		try {
			if (action != null) {
				action.run();
			}
		} finally {
			synchronized (this) {
				completion = null;
				notifyAll();
			}
		}
	}

}
