package com.selsaren.fwk.services;

/**
 * Thrown when a service fails for an internal reason, not because of the request.
 */
public class InternalServiceException extends ServiceException {

	/** Serial version UID */
	private static final long serialVersionUID = 8813002956148203357L;

	/**
	 * @param message The message of the exception
	 */
	public InternalServiceException(String message) {
		super(message);
	}

	/**
	 * @param message The message of the exception
	 * @param cause The cause of the exception
	 */
	public InternalServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
