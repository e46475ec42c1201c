package com.syvirel.biz.pivot.context;

import com.ixdaro.fwk.IxdaRoException;

/**
 * Raised when a context value cannot be translated from or into its flat representation.
 */
public class ContextValueTranslationException extends IxdaRoException {

	private static final long serialVersionUID = 1L;

	/** The key of the translator, may be {@code null}. */
	private final String translatorKey;
	/** The value that could not be translated, may be {@code null}. */
	private final String value;

	/**
	 * @param message the reason
	 * @param translatorKey the key of the translator, may be {@code null}
	 * @param value the value that could not be translated, may be {@code null}
	 * @param cause the cause, may be {@code null}
	 */
	public ContextValueTranslationException(String message, String translatorKey, String value, Throwable cause) {
		super(message + (translatorKey == null ? "" : " (translator " + translatorKey + ", value " + value + ")"), cause);
		this.translatorKey = translatorKey;
		this.value = value;
	}

	/**
	 * @return the key of the translator, may be {@code null}
	 */
	public String getContextValueKey() {
		return translatorKey;
	}

	/**
	 * @return the value that could not be translated, may be {@code null}
	 */
	public String getContextValueValue() {
		return value;
	}

}
