package com.syvirel.biz.pivot.postprocessing;

import com.ixdaro.fwk.IxdaRoException;

/**
 * Messageable exception thrown whenever a post processor fails to initialize properly.
 * 
 *
 */
public class PostProcessorInitializationException extends IxdaRoException  {

	/** Serial UID */
	private static final long serialVersionUID = -5428316027464838912L;
	
	/**
	 * @param messageKey A registered message key
	 * @param parameters parameters of the message key
	 * 
	 */
	public PostProcessorInitializationException(String messageKey, Object... parameters) {
		// messageKey is a registered key resolved with parameters, not literal text. A call with a
		// single String picks the String constructor below, not this varargs one.
		super(messageKey, parameters);
	}
	
	/**
	 * @param exception the causing exception
	 * @param messageKey A registered message key
	 * @param parameters parameters of the message key
	 * 
	 */
	public PostProcessorInitializationException(Throwable exception, String messageKey, Object... parameters) {
		super(exception, messageKey, parameters);
	}

	/**
	 * Constructor
	 */
	public PostProcessorInitializationException() {
		super();
	}

	/**
	 * Constructor
	 * @param message Exception message
	 * @param cause Original {@link Throwable}
	 */
	public PostProcessorInitializationException(String message, Throwable cause) {
		// A call of (String, Throwable) resolves here, not to the varargs key constructor, because
		// Java prefers non-varargs overloads.
		super(message, cause);
	}

	/**
	 * Constructor
	 * @param message Exception message
	 */
	public PostProcessorInitializationException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 * @param cause Original {@link Throwable}
	 */
	public PostProcessorInitializationException(Throwable cause) {
		super(cause);
	}
}
