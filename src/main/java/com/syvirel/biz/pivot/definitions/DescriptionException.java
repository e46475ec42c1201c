/*
 * Unchecked exception raised when a description is malformed. Every constructor forwards its
 * arguments to the matching parent constructor.
 */
package com.syvirel.biz.pivot.definitions;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * <p>
 * Exception raised when a description is malformed.
 * </p>
 */
public class DescriptionException extends IxdaRoRuntimeException {
	
	/** serialVersionUID */
	private static final long serialVersionUID = -8123037314115656423L;

	/**
	 * Default constructor.
	 */
	public DescriptionException() {
	    super();
	}

	/**
	 * A call with one String binds to the plain-message constructor below, because Java prefers
	 * non-varargs overloads. This one wins only when parameters follow the key.
	 */
	public DescriptionException(String messageKey, Object... parameters) {
	    super(messageKey, parameters);
	}

	public DescriptionException(String message, Throwable cause) {
	    super(message, cause);
	}

	public DescriptionException(String message) {
	    super(message);
	}

	/**
	 * The leading cause keeps this apart from the (message, cause) overload above.
	 */
	public DescriptionException(Throwable cause, String messageKey, Object... parameters) {
	    super(cause, messageKey, parameters);
	}

	public DescriptionException(Throwable cause) {
	    super(cause);
	}

}
