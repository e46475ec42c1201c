package com.selsaren.util;

/**
 * Thrown when a task is interrupted, for instance when it exceeds its time limit.
 */
public class InterruptedTaskException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param cause the cause of the interruption
	 */
	public InterruptedTaskException(final Throwable cause) {
		super(cause);
	}

}
