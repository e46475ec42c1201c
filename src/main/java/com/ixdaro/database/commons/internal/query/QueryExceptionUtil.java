package com.ixdaro.database.commons.internal.query;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Static utilities for {@link com.selsaren.store.query.ICursor} and {@link
 * com.selsaren.pivot.query.impl.ArmedQuery}
 */
public class QueryExceptionUtil {

	/** Error message prefix. */
	public static final String RESULT_READING_ERROR_MESSAGE = "Failed to read query result of :  ";

	private QueryExceptionUtil() {}

	/**
	 * Convert the exception thrown when a query's result failed to be read to a more actionable
	 * exception.
	 *
	 * @param query The query for which the reading failed.
	 * @param e The exception causing the failure.
	 * @return A new {@link IxdaRoRuntimeException exception} containing all available details.
	 */
	public static IxdaRoRuntimeException wrapResultProcessingException(
			final Object query, final Throwable e) {

		// The query enters the message through string concatenation, so a null query shows as
		// "null". The exception is returned, not thrown, with e kept as its cause.
		return new IxdaRoRuntimeException(RESULT_READING_ERROR_MESSAGE + query, e);
	}

}
