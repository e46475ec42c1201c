package com.syvirel.fwk.query;

import com.syvirel.fwk.IAgent;

/**
 * A query registered on a {@link IContinuouslyQueryable}, whose listeners are notified of the
 * changes of its result while it is started.
 *
 * @param <R> The type of the result of the query
 * @param <U> The type of the updates of the result
 */
public interface IContinuousQuery<R, U extends IContinuousQueryUpdate<R>> extends IAgent {

	/**
	 * @return The unique name of the continuous query
	 */
	public String getName();

	/**
	 * Adds a listener of the updates of the result.
	 *
	 * @param listener The listener
	 */
	public void addListener(IContinuousQueryListener<R, U> listener);

}
