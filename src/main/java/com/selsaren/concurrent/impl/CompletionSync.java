package com.selsaren.concurrent.impl;

import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A completer that asynchronous tasks are attached to, and that can be waited for. It has no work of
 * its own: {@link #invoke()} completes it once all the attached tasks have completed.
 */
public class CompletionSync extends CancellableCountedCompleterWithChildren<Void> implements ICompletionSync {

	private static final long serialVersionUID = 1L;

	/** Constructor of a root sync. */
	public CompletionSync() {
		super((CountedCompleter<?>) null);
	}

	/**
	 * Constructor of a root sync.
	 *
	 * @param interruptor the interruptor of the sync
	 */
	public CompletionSync(final IInterruptor interruptor) {
		super(interruptor);
	}

	/**
	 * Constructor.
	 *
	 * @param completer the completer to signal when this sync completes
	 */
	public CompletionSync(final CountedCompleter<?> completer) {
		super(completer);
	}

	@Override
	protected void computeSafely() {
		// Nothing to do: the sync completes when its attached tasks complete
	}

	@Override
	public void awaitCompletion() {
		join();
	}

	@Override
	public void awaitCompletion(final long timeout, final TimeUnit unit) throws TimeoutException {
		try {
			get(timeout, unit);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			cancel(e);
			throw new IllegalStateException("Interrupted while waiting for " + this, e);
		} catch (ExecutionException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(cause);
		}
	}

}
