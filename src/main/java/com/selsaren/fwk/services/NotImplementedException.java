package com.selsaren.fwk.services;

/**
 * Thrown when a request needs a feature that is not implemented.
 */
public class NotImplementedException extends ServiceException {

	/** Serial version UID */
	private static final long serialVersionUID = -1469203657315730891L;

	/**
	 * @param message The message of the exception
	 */
	public NotImplementedException(String message) {
		super(message);
	}

	/**
	 * @param message The message of the exception
	 * @param cause The cause of the exception
	 */
	public NotImplementedException(String message, Throwable cause) {
		super(message, cause);
	}

}
