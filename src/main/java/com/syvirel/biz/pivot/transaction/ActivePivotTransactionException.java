package com.syvirel.biz.pivot.transaction;

import com.ixdaro.fwk.IxdaRoException;

/**
 * Exception thrown by {@link ITransactionManager}s when something wrong happens while
 * managing transactions.
 */
public class ActivePivotTransactionException extends IxdaRoException {

	/**
	 * UID
	 */
	private static final long serialVersionUID = 1719776808493728328L;

	/**
	 * Default constructor.
	 */
	public ActivePivotTransactionException() {
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param pattern
	 * @param arguments
	 */
	public ActivePivotTransactionException(String pattern, Object ... arguments) {
		// Pattern and arguments go unchanged to the superclass. A call with a single String binds
		// to the (String) constructor instead, because Java prefers the non-varargs overload.
		super(pattern, arguments);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 */
	public ActivePivotTransactionException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 * @param throwable
	 */
	public ActivePivotTransactionException(String message, Throwable throwable) {
		super(message, throwable);
	}

	/**
	 * Constructor.
	 *
	 * @param throwable
	 */
	public ActivePivotTransactionException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Constructor.
	 *
	 * @param exception
	 * @param pattern
	 * @param arguments
	 */
	public ActivePivotTransactionException(Throwable exception, String pattern, Object ... arguments) {
		// The cause comes first here, unlike the (String, Throwable) form.
		super(exception, pattern, arguments);
	}

}
