package com.syvirel.fwk;

import com.ixdaro.fwk.IxdaRoException;

/**
 * Exception raised by an {@link IAgent} that fails to change its state.
 */
public class AgentException extends IxdaRoException {

	/** Serial version UID */
	private static final long serialVersionUID = -6190245611386264460L;

	/**
	 * @param message The message of the exception
	 */
	public AgentException(String message) {
		super(message);
	}

	/**
	 * @param cause The cause of the exception
	 */
	public AgentException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message The message of the exception
	 * @param cause The cause of the exception
	 */
	public AgentException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param pattern The message pattern, whose <code>{i}</code> placeholders take the arguments
	 * @param arguments The arguments of the pattern
	 */
	public AgentException(String pattern, Object... arguments) {
		super(pattern, arguments);
	}

	/**
	 * @param cause The cause of the exception
	 * @param pattern The message pattern, whose <code>{i}</code> placeholders take the arguments
	 * @param arguments The arguments of the pattern
	 */
	public AgentException(Throwable cause, String pattern, Object... arguments) {
		super(cause, pattern, arguments);
	}

}
