/*
 * Unchecked pivot exception built from a message key and format parameters, optionally with a
 * cause, all passed unchanged to ActivePivotException.
 */
package com.syvirel.biz.pivot;

public class ClassificationException extends ActivePivotException {

	/** Generated serialization ID */
	protected static final long serialVersionUID = -133330980434267877L;

	public ClassificationException(Throwable exception, String messageKey, Object... parameters) {
		super(exception, messageKey, parameters);
	}

	public ClassificationException(String messageKey, Object... parameters) {
		super(messageKey, parameters);
	}

}
