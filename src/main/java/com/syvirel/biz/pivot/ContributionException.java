package com.syvirel.biz.pivot;

public class ContributionException extends ActivePivotException {

	private static final long serialVersionUID = -1351211244998029026L;

	/**
	 * Empty default constructor
	 */
	public ContributionException() {
		super();
	}

	/**
	 * Constructor with a message and a cause.
	 * 
	 * @param message The message that describes the error.
	 * @param cause The underlying cause of this exception
	 */
	public ContributionException(String message, Throwable cause) {
		// A Throwable as the second argument selects this overload over the message-key one. The
		// string is then a plain message, and the throwable is the cause rather than a format
		// parameter.
		super(message, cause);
	}

	/**
	 * Exception raised when the content of a cell cannot be processed during the contribution process of a transaction.
	 * <p>
	 * Generally means that there is a problem with some cells received by a contributor from a given data feed.
	 * 
	 * @param message The message that describes the error.
	 */
	public ContributionException(String message) {
		super(message);
	}

	/**
	 * Exception raised when the content of a cell cannot be processed during the contribution process of a transaction.
	 * <p>
	 * Generally means that there is a problem with some cells received by a contributor from a given data feed.
	 * 
	 * @param cause The underlying cause of this exception
	 */
	public ContributionException(Throwable cause) {
		super(cause);
	}

	/**
	 * Exception raised when the content of a cell cannot be processed during the contribution process of a transaction.
	 * <p>
	 * Generally means that there is a problem with some cells received by a contributor from a given data feed.
	 * 
	 * @param exception The underlying cause of this exception
	 * @param messageKey Key to the desired message.
	 * @param parameters The parameters to use to format the message
	 */
	public ContributionException(Throwable exception, String messageKey, Object... parameters) {
		// The cause comes first so it cannot be mistaken for one of the trailing format
		// parameters.
		super(exception, messageKey, parameters);
	}

	/**
	 * Exception raised when the content of a cell cannot be processed during the contribution process of a transaction.
	 * <p>
	 * Generally means that there is a problem with some cells received by a contributor from a given data feed.
	 * 
	 * @param messageKey Key to the desired message.
	 * @param parameters The parameters to use to format the message
	 */
	public ContributionException(String messageKey, Object... parameters) {
		// A lone String argument binds to the message constructor instead of this one, because
		// fixed-arity overloads are resolved before varargs ones; pass at least one parameter to
		// reach this constructor.
		super(messageKey, parameters);
	}
}
