package com.syvirel.fwk.serialization;

import com.ixdaro.fwk.IxdaRoException;

/**
 * Exception raised when an object cannot be serialized or deserialized.
 */
public class SerializerException extends IxdaRoException {

	/** Serial version UID */
	private static final long serialVersionUID = -3015402398474358163L;

	/**
	 * @param message The message of the exception
	 */
	public SerializerException(String message) {
		super(message);
	}

	/**
	 * @param message The message of the exception
	 * @param cause The cause of the exception
	 */
	public SerializerException(String message, Throwable cause) {
		super(message, cause);
	}

}
