/*
 * Exception for a branch name that a history does not know, as declared by getHead and markHead;
 * every constructor forwards its arguments to IxdaRoRuntimeException.
 */
package com.selsaren.multiversion;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Thrown to indicate that the given branch for a history does not exist.
 *
 *
 */
public class UnknownBranchException extends IxdaRoRuntimeException {

	public UnknownBranchException() {
		super();
	}

	public UnknownBranchException(String message) {
		super(message);
	}

	public UnknownBranchException(Throwable cause) {
		super(cause);
	}

	public UnknownBranchException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Message key and parameters form, as AbandonedEpochException.noEpoch uses with a pattern
	 * holding {0} and {1} placeholders.
	 */
	public UnknownBranchException(String messageKey, Object... parameters) {
		super(messageKey, parameters);
	}

	public UnknownBranchException(Throwable exception, String messageKey, Object... parameters) {
		super(exception, messageKey, parameters);
	}

	/**
	 * A fixed serialVersionUID makes deserialization compare this value instead of one computed
	 * from the class shape.
	 */
	private static final long serialVersionUID = -3317828982247097726L;

}
