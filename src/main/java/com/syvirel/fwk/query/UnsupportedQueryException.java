package com.syvirel.fwk.query;

/**
 * Exception raised when the type of a query is not supported.
 */
public class UnsupportedQueryException extends QueryException {

	/** Serial version UID */
	private static final long serialVersionUID = -1570409569716389245L;

	/**
	 * @param query The unsupported query
	 * @param pattern The message pattern, whose <code>{i}</code> placeholders take the arguments
	 * @param arguments The arguments of the pattern
	 */
	public UnsupportedQueryException(IQuery<?> query, String pattern, Object... arguments) {
		super(query, pattern, arguments);
	}

}
