package com.selsaren.concurrent.cancellable;

import java.util.concurrent.CancellationException;

/**
 * Shared cancellation state of a group of tasks. Once interrupted, it stays interrupted and keeps the
 * cause of the interruption.
 */
public interface IInterruptor {

	/**
	 * @return {@code true} if the interruptor has been interrupted
	 */
	boolean isInterrupted();

	/**
	 * Interrupts with a {@link CancellationException}.
	 *
	 * @return {@code true} if this call interrupted the interruptor, {@code false} if it already was
	 */
	boolean interrupt();

	/**
	 * Interrupts with the given cause.
	 *
	 * @param cause the cause of the interruption
	 * @return {@code true} if this call interrupted the interruptor, {@code false} if it already was
	 */
	boolean interrupt(Throwable cause);

	/**
	 * @return the cause of the interruption, or {@code null} if not interrupted
	 */
	Throwable getException();

	/**
	 * @throws CancellationException if the interruptor has been interrupted
	 */
	void checkInterruption() throws CancellationException;

}
