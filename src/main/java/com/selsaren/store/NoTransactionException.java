package com.selsaren.store;

/**
 * Thrown when an operation requires a transaction and none is started.
 */
public class NoTransactionException extends IllegalStateException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with a default message.
	 */
	public NoTransactionException() {
		this("No transaction is started.");
	}

	/**
	 * Constructor.
	 *
	 * @param message the exception message
	 */
	public NoTransactionException(final String message) {
		super(message);
	}

}
