package com.selsaren.fwk.services;

/**
 * Thrown when a requested resource (a store, a field, a schema...) does not exist.
 */
public class NotFoundException extends ServiceException {

	/** Serial version UID */
	private static final long serialVersionUID = 2736592418806423175L;

	/**
	 * @param message The message of the exception
	 */
	public NotFoundException(String message) {
		super(message);
	}

	/**
	 * @param message The message of the exception
	 * @param cause The cause of the exception
	 */
	public NotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
