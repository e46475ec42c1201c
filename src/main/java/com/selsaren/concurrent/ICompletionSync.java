package com.selsaren.concurrent;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Synchronization on the completion of asynchronous work.
 */
public interface ICompletionSync {

	/**
	 * @return {@code true} if the work has completed, normally or not
	 */
	boolean isDone();

	/**
	 * Waits for the completion of the work. A failure of the work is thrown.
	 */
	void awaitCompletion();

	/**
	 * Waits for the completion of the work, at most the given time. A failure of the work is thrown.
	 *
	 * @param timeout the maximum time to wait
	 * @param unit the unit of the timeout
	 * @throws TimeoutException if the work has not completed in time
	 */
	void awaitCompletion(long timeout, TimeUnit unit) throws TimeoutException;

	/**
	 * Waits for the completion of the work, at most the given time. A failure of the work is thrown.
	 *
	 * @param timeout the maximum time to wait
	 * @throws TimeoutException if the work has not completed in time
	 */
	default void awaitCompletion(final Duration timeout) throws TimeoutException {
		awaitCompletion(timeout.toNanos(), TimeUnit.NANOSECONDS);
	}

}
