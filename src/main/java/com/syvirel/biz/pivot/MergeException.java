package com.syvirel.biz.pivot;

/**
 * Raised when the members of a hierarchy transaction cannot be merged into the hierarchy.
 */
public class MergeException extends ActivePivotException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the reason
	 */
	public MergeException(String message) {
		super(message);
	}

	/**
	 * @param message the reason
	 * @param cause the cause
	 */
	public MergeException(String message, Throwable cause) {
		super(message, cause);
	}

}
