package com.selsaren.fwk.services;

/**
 * Thrown when a request conflicts with the current state, such as creating what already exists.
 */
public class ConflictException extends ServiceException {

	/** Serial version UID */
	private static final long serialVersionUID = -5204938714125836620L;

	/**
	 * @param message The message of the exception
	 */
	public ConflictException(String message) {
		super(message);
	}

	/**
	 * @param message The message of the exception
	 * @param cause The cause of the exception
	 */
	public ConflictException(String message, Throwable cause) {
		super(message, cause);
	}

}
