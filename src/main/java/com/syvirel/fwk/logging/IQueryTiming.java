package com.syvirel.fwk.logging;

/**
 * The timing of a query, published by the {@link com.syvirel.fwk.logging.impl.QueryTimingCollector}.
 */
public interface IQueryTiming {

	/**
	 * @return The type of the timed query
	 */
	public String getType();

}
