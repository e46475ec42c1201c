package com.syvirel.biz.pivot.postprocessing;

import com.ixdaro.fwk.IxdaRoException;

/**
 * Exception thrown by a {@link IPostProcessor} 
 * when evaluating a post-processed measure.
 * 
 *
 */
public class PostProcessorEvaluationException extends IxdaRoException  {

	/** Serial UID */
	private static final long serialVersionUID = -5428316027464838912L;
	
	/**
	 * @param messageKey A registered message key
	 * @param parameters parameters of the message key
	 * 
	 */
	public PostProcessorEvaluationException(String messageKey, Object... parameters) {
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
	public PostProcessorEvaluationException(Throwable exception, String messageKey, Object... parameters) {
		super(exception, messageKey, parameters);
	}

	/**
	 * Constructor
	 */
	public PostProcessorEvaluationException() {
		super();
	}

	/**
	 * Constructor
	 * @param message Exception message
	 * @param cause Original {@link Throwable}
	 */
	public PostProcessorEvaluationException(String message, Throwable cause) {
		// A call of (String, Throwable) resolves here, not to the varargs key constructor, because
		// Java prefers non-varargs overloads.
		super(message, cause);
	}

	/**
	 * Constructor
	 * @param message Exception message
	 */
	public PostProcessorEvaluationException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 * @param cause Original {@link Throwable}
	 */
	public PostProcessorEvaluationException(Throwable cause) {
		super(cause);
	}
}
