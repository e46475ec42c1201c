package com.ixdaro.fwk;

import com.syvirel.fwk.util.MessageUtil;

/**
 * Base checked exception of the product.
 * <p>
 * Besides the usual constructors, a message can be given as a {@link java.text.MessageFormat}
 * pattern followed by its arguments: the message is then formed with {@link MessageUtil#formMessage(String, Object...)}.
 */
public class IxdaRoException extends Exception {

	/** Serial version UID */
	private static final long serialVersionUID = 6081375452185614457L;

	/**
	 * Constructor
	 */
	public IxdaRoException() {
		super();
	}

	/**
	 * @param message The message of the exception
	 */
	public IxdaRoException(String message) {
		super(message);
	}

	/**
	 * @param cause The cause of the exception
	 */
	public IxdaRoException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message The message of the exception
	 * @param cause The cause of the exception
	 */
	public IxdaRoException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param pattern The message pattern, whose <code>{i}</code> placeholders take the arguments
	 * @param arguments The arguments of the pattern
	 */
	public IxdaRoException(String pattern, Object... arguments) {
		super(MessageUtil.formMessage(pattern, arguments));
	}

	/**
	 * @param cause The cause of the exception
	 * @param pattern The message pattern, whose <code>{i}</code> placeholders take the arguments
	 * @param arguments The arguments of the pattern
	 */
	public IxdaRoException(Throwable cause, String pattern, Object... arguments) {
		super(MessageUtil.formMessage(pattern, arguments), cause);
	}

}
