package com.ixdaro.fwk;

/**
 * Exception raised when a value cannot be parsed. It carries the {@link ParsingErrorType kind of
 * error} and annotations that describe it, so that the error can be reported precisely.
 */
public class IxdaRoParsingException extends IxdaRoRuntimeException {

	/** Serial version UID */
	private static final long serialVersionUID = 3605930236014581126L;

	/** The kinds of parsing errors */
	public enum ParsingErrorType {
		/** The value does not match the expected format. Annotations: the expected type. */
		FORMAT,
		/** The value does not match the expected date format. Annotations: the expected type. */
		DATE_FORMAT,
		/**
		 * An element of a vector does not match the expected format. Annotations: the expected
		 * type, the index of the element and the text of the element.
		 */
		VECTOR_FORMAT,
		/** A vector does not have the expected size. Annotations: the expected size and the size found. */
		VECTOR_SIZE
	}

	/** The kind of error */
	protected final ParsingErrorType type;

	/** The annotations describing the error */
	protected final Object[] annotations;

	/**
	 * @param type The kind of error
	 * @param message The message of the exception
	 * @param cause The cause of the exception, or <code>null</code>
	 * @param annotations The annotations describing the error, as documented in {@link ParsingErrorType}
	 */
	public IxdaRoParsingException(ParsingErrorType type, String message, Throwable cause, Object... annotations) {
		super(message, cause);
		this.type = type;
		this.annotations = annotations;
	}

	/**
	 * @return The kind of error
	 */
	public ParsingErrorType getType() {
		return type;
	}

	/**
	 * @return The annotations describing the error
	 */
	public Object[] getAnnotations() {
		return annotations;
	}

}
