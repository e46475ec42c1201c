package com.syvirel.pivot.mdx;

/**
 * Thrown to indicate that an unknown cube is queried.
 *
 */
public class UnknownMdxCubeException extends MdxException {
	
	/** Serialization Version Identifier. */
	private static final long serialVersionUID = -5473616382291323609L;

	/**
	 * No-argument form: message and cause are left to the superclass defaults.
	 */
	public UnknownMdxCubeException() {
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param messageKey The key of the message
	 * @param parameters Parameters for message substitution
	 */
	public UnknownMdxCubeException(String messageKey, Object... parameters) {
		super(messageKey, parameters);
	}

	/**
	 * A String plus a Throwable resolves to this literal-message form, ahead of the varargs
	 * message-key constructor.
	 */
	public UnknownMdxCubeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * A lone String is a literal message here; it never reaches the key-based varargs overload.
	 */
	public UnknownMdxCubeException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 * 
	 * @param exception Initial exception
	 * @param messageKey The key of the message
	 * @param parameters Parameters for message substitution
	 */
	public UnknownMdxCubeException(Throwable exception, String messageKey, Object... parameters) {
		super(exception, messageKey, parameters);
	}

	public UnknownMdxCubeException(Throwable cause) {
		super(cause);
	}

}
