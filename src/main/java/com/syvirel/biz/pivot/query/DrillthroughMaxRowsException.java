package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

/**
 * Raised when a drillthrough returns more rows than authorized.
 */
public class DrillthroughMaxRowsException extends QueryException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param query the drillthrough query
	 * @param message the message, with {@code {0}} the authorized rows and {@code {1}} the rows found
	 * @param maxRows the authorized number of rows
	 * @param rowCount the number of rows found
	 */
	public DrillthroughMaxRowsException(IQuery<?> query, String message, int maxRows, int rowCount) {
		super(query, message, new Object[] { maxRows, rowCount });
	}

}
