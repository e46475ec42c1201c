package com.selsaren.util.impl;

/**
 * Utilities on exceptions.
 */
public class ErrorUtil {

	private ErrorUtil() {}

	/**
	 * Tells whether an exception, or one of its causes, is of a given type.
	 *
	 * @param exception the exception
	 * @param type the searched type
	 * @return {@code true} if the cause chain holds an exception of this type
	 */
	public static boolean causedBy(final Throwable exception, final Class<? extends Throwable> type) {
		Throwable current = exception;
		// The count guards against cause chains that loop.
		for (int depth = 0; current != null && depth < 100; depth++) {
			if (type.isInstance(current)) {
				return true;
			}
			current = current.getCause();
		}
		return false;
	}

}
