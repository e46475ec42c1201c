package com.syvirel.pivot.mdx;

import com.ixdaro.fwk.IxdaRoException;

/**
 * Thrown to indicate a generic error related to the MDX module.
 *
 */
public class MdxException extends IxdaRoException {

	/** Serialization Version Identifier. */
	private static final long serialVersionUID = -3240107847891270196L;

	/**
	 * Constructor.
	 * 
	 * @param messageKey The key of the message
	 * @param parameters Parameters for message substitution
	 */
	public MdxException(String messageKey, Object... parameters) {
		// Takes a message key and substitution parameters rather than a literal message.
		super(messageKey, parameters);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param exception Initial exception
	 * @param messageKey The key of the message
	 * @param parameters Parameters for message substitution
	 */
	public MdxException(Throwable exception, String messageKey, Object... parameters) {
		super(exception, messageKey, parameters);
	}

	/**
	 * No-argument form: message and cause are left to the superclass defaults.
	 */
	public MdxException() {
		super();
	}

	/**
	 * A String plus a Throwable binds here, not to the varargs key form, because Java tries
	 * fixed-arity overloads first.
	 */
	public MdxException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * A lone String binds here as a literal message, not to the varargs key constructor.
	 */
	public MdxException(String message) {
		super(message);
	}

	public MdxException(Throwable cause) {
		super(cause);
	}

}
