package com.syvirel.fwk.query;

import com.ixdaro.fwk.IxdaRoException;

/**
 * Exception raised by a failed query.
 */
public class QueryException extends IxdaRoException {

	/** Serial version UID */
	private static final long serialVersionUID = 2904016302719547593L;

	/** The failed query */
	protected final transient IQuery<?> query;

	/**
	 * @param query The failed query
	 * @param message The message of the exception
	 */
	public QueryException(IQuery<?> query, String message) {
		super(message);
		this.query = query;
	}

	/**
	 * @param query The failed query
	 * @param cause The cause of the failure
	 */
	public QueryException(IQuery<?> query, Throwable cause) {
		super(cause);
		this.query = query;
	}

	/**
	 * @param query The failed query
	 * @param message The message of the exception
	 * @param cause The cause of the failure
	 */
	public QueryException(IQuery<?> query, String message, Throwable cause) {
		super(message, cause);
		this.query = query;
	}

	/**
	 * @param query The failed query
	 * @param pattern The message pattern, whose <code>{i}</code> placeholders take the arguments
	 * @param arguments The arguments of the pattern
	 */
	public QueryException(IQuery<?> query, String pattern, Object... arguments) {
		super(pattern, arguments);
		this.query = query;
	}

	/**
	 * @param query The failed query
	 * @param cause The cause of the failure
	 * @param pattern The message pattern, whose <code>{i}</code> placeholders take the arguments
	 * @param arguments The arguments of the pattern
	 */
	public QueryException(IQuery<?> query, Throwable cause, String pattern, Object... arguments) {
		super(cause, pattern, arguments);
		this.query = query;
	}

	/**
	 * @return The failed query
	 */
	public IQuery<?> getQuery() {
		return query;
	}

}
