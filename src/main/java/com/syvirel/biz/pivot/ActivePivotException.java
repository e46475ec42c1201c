/*
 * Unchecked exception whose constructors pass their arguments unchanged to IxdaRoRuntimeException:
 * either a message key with format parameters or a plain message, with or without a cause.
 */
package com.syvirel.biz.pivot;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * 
 * Generic {@link IxdaRoRuntimeException} for ActivePivot.
 *
 */
public class ActivePivotException extends IxdaRoRuntimeException {

	/** Generated serialization ID */
	private static final long serialVersionUID = 1182915264344579459L;

	public ActivePivotException(String messageKey, Object... parameters) {
		super(messageKey, parameters);
	}

	public ActivePivotException(Throwable exception, String messageKey, Object... parameters) {
		super(exception, messageKey, parameters);
	}

	/**
	 * Empty default constructor.
	 */
	public ActivePivotException() {
	}

	public ActivePivotException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * A call with one String argument resolves here, not to the message-key varargs constructor,
	 * because Java prefers non-varargs overloads.
	 */
	public ActivePivotException(String message) {
		super(message);
	}

	public ActivePivotException(Throwable cause) {
		super(cause);
	}

}
