package com.syvirel.biz.pivot.query.aggregates;

/**
 * Description of a retrieval that is {@link #getLocation() scoped} with problem specific locations to retrieve
 */
public interface IScopedAggregatesRetrievalDescription extends IAggregatesRetrievalDescription {

	/**
	 * A covariant override: scoped descriptions always expose an IScopeLocation, with its point
	 * and scope.
	 */
	@Override
	IScopeLocation getLocation();
	
}
