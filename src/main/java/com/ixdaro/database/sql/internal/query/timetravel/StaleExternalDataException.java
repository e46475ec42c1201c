package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Thrown when the data of the external database changed while a query was prepared on it, so that
 * the query would read data of another time than the one it was prepared for.
 */
public class StaleExternalDataException extends IxdaRoRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the change
	 */
	public StaleExternalDataException(final String message) {
		super(message);
	}
}
