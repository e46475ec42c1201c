package com.selsaren.multiversion;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * This exception is thrown when trying to retrieve a version that is too
 * {@link IVersionHistory#compress() old}.
 *
 * @see IVersionHistory#compress()
 *
 */
public class AbandonedEpochException extends IxdaRoRuntimeException {

	private static final long serialVersionUID = 9193281679458138279L;

	public AbandonedEpochException() {
		super();
	}

	public AbandonedEpochException(String message) {
		super(message);
	}

	public AbandonedEpochException(Throwable cause) {
		super(cause);
	}

	public AbandonedEpochException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * A call with (String, Throwable) picks the two-argument constructor above, not this varargs
	 * one. A lone String picks the message constructor.
	 */
	public AbandonedEpochException(String messageKey, Object... parameters) {
		super(messageKey, parameters);
	}

	public AbandonedEpochException(Throwable exception, String messageKey, Object... parameters) {
		super(exception, messageKey, parameters);
	}

	/**
	 * Returns an {@link AbandonedEpochException} which informs that there is no
	 * epoch with exact epoch id given in parameter. The closest epoch is provided
	 * to give some context.
	 *
	 * @param wanted The wanted epoch id.
	 * @param closest The closest epoch.
	 * @return The built exception.
	 */
	public static AbandonedEpochException noEpoch(long wanted, IEpoch closest) {
		// {0} and {1} are filled from the parameters. closest must be non-null because its id is
		// read here.
		return new AbandonedEpochException(
				"There is no version with exact epoch {0}. The epoch of the closest one is {1}.",
				wanted, closest.getId());
	}

}
