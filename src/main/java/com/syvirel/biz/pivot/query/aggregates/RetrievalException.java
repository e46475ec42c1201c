package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ActivePivotException;

/**
 * Raised when aggregates cannot be retrieved.
 */
public class RetrievalException extends ActivePivotException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the reason
	 * @param cause the cause
	 */
	public RetrievalException(String message, Throwable cause) {
		super(message, cause);
	}

}
