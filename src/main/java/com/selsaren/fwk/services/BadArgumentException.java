package com.selsaren.fwk.services;

/**
 * Thrown when a request is given an invalid argument.
 */
public class BadArgumentException extends ServiceException {

	/** Serial version UID */
	private static final long serialVersionUID = 6148873020419762210L;

	/**
	 * @param message The message of the exception
	 */
	public BadArgumentException(String message) {
		super(message);
	}

	/**
	 * @param message The message of the exception
	 * @param cause The cause of the exception
	 */
	public BadArgumentException(String message, Throwable cause) {
		super(message, cause);
	}

}
