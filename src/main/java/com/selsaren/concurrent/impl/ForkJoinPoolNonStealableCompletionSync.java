package com.selsaren.concurrent.impl;

import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.concurrent.cancellable.IInterruptor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * {@link ICompletionSync} on a {@link Future} that waits without taking other tasks of the pool of the
 * waiting thread: the wait is a {@link ForkJoinPool#managedBlock managed block}, so the pool may
 * start another worker meanwhile. When the wait times out or is interrupted, the work is interrupted.
 *
 * @param <T> the type of the result of the work
 */
public class ForkJoinPoolNonStealableCompletionSync<T> implements ICompletionSync {

	/** The result of the work. */
	protected final Future<T> result;

	/** The interruptor of the work. */
	protected final IInterruptor interruptor;

	/**
	 * Constructor.
	 *
	 * @param result the result of the work
	 * @param interruptor the interruptor of the work
	 */
	public ForkJoinPoolNonStealableCompletionSync(final Future<T> result, final IInterruptor interruptor) {
		this.result = result;
		this.interruptor = interruptor;
	}

	@Override
	public boolean isDone() {
		return this.result.isDone();
	}

	@Override
	public void awaitCompletion() {
		try {
			await(-1L, null);
		} catch (TimeoutException e) {
			throw new IllegalStateException("Unexpected timeout", e);
		}
	}

	@Override
	public void awaitCompletion(final long timeout, final TimeUnit unit) throws TimeoutException {
		await(timeout, unit);
	}

	/**
	 * Waits for the result.
	 *
	 * @param timeout the maximum time to wait, or a negative value to wait without limit
	 * @param unit the unit of the timeout
	 * @throws TimeoutException if the result is not there in time
	 */
	protected void await(final long timeout, final TimeUnit unit) throws TimeoutException {
		final Blocker blocker = new Blocker(timeout, unit);
		try {
			ForkJoinPool.managedBlock(blocker);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			this.interruptor.interrupt(e);
			throw new CancellationException("Interrupted while waiting for the completion.");
		}
		if (blocker.timeoutException != null) {
			this.interruptor.interrupt(blocker.timeoutException);
			throw blocker.timeoutException;
		}
		if (blocker.failure != null) {
			final Throwable cause = blocker.failure.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(cause);
		}
	}

	/** Blocks until the result is there. */
	protected class Blocker implements ForkJoinPool.ManagedBlocker {

		/** The maximum time to wait, negative for no limit. */
		protected final long timeout;
		/** The unit of the timeout. */
		protected final TimeUnit unit;
		/** Set when the work failed. */
		protected ExecutionException failure;
		/** Set when the wait timed out. */
		protected TimeoutException timeoutException;

		/**
		 * Constructor.
		 *
		 * @param timeout the maximum time to wait, negative for no limit
		 * @param unit the unit of the timeout
		 */
		protected Blocker(final long timeout, final TimeUnit unit) {
			this.timeout = timeout;
			this.unit = unit;
		}

		@Override
		public boolean block() throws InterruptedException {
			try {
				if (this.timeout < 0) {
					ForkJoinPoolNonStealableCompletionSync.this.result.get();
				} else {
					ForkJoinPoolNonStealableCompletionSync.this.result.get(this.timeout, this.unit);
				}
			} catch (ExecutionException e) {
				this.failure = e;
			} catch (TimeoutException e) {
				this.timeoutException = e;
			}
			return true;
		}

		@Override
		public boolean isReleasable() {
			return ForkJoinPoolNonStealableCompletionSync.this.result.isDone();
		}
	}

}
