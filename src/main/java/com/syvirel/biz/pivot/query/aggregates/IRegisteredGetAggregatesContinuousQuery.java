package com.syvirel.biz.pivot.query.aggregates;

/**
 * A class that connects together a get aggregate {@link IGetAggregatesContinuousQuery continuous query} with a version identifier.
 * Note that the registration ID number is unique through the system, thus two
 * {@code IRegisteredGetAggregatesContinuousQuery} with same {@link #getContinuousQuery() query} can have different
 * {@link #getRegistrationVersionId() registration version ID}.  
 * Used for communication in the continuous query plugins system.
 *
 */
public interface IRegisteredGetAggregatesContinuousQuery {

	/**
	 * @return the {@link IGetAggregatesContinuousQuery continuous query}
	 */
	IGetAggregatesContinuousQuery getContinuousQuery();
	
	/**
	 * @return the version ID of this registration, which is unique throughout the whole server life time.
	 */
	long getRegistrationVersionId();
}
