/*
 * Exception for an epoch id that a history has not registered, as declared by getVersion and
 * getExactVersion; every constructor forwards its arguments to IxdaRoRuntimeException.
 */
package com.selsaren.multiversion;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Thrown to indicate that the given epoch for a history does not exist.
 *
 *
 */
public class UnknownEpochException extends IxdaRoRuntimeException {

	/**
	 * Carries the same value as AbandonedEpochException's serialVersionUID; it is checked per
	 * class, so the two do not clash.
	 */
	private static final long serialVersionUID = 9193281679458138279L;

	public UnknownEpochException() {
		super();
	}

	public UnknownEpochException(String message) {
		super(message);
	}

	public UnknownEpochException(Throwable cause) {
		super(cause);
	}

	public UnknownEpochException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Takes a message key and parameters for the superclass to build the message.
	 */
	public UnknownEpochException(String messageKey, Object... parameters) {
		super(messageKey, parameters);
	}

	public UnknownEpochException(Throwable exception, String messageKey, Object... parameters) {
		super(exception, messageKey, parameters);
	}

}
