package com.syvirel.biz.pivot.query.aggregates;

/**
 * Class indicating if the event is requesting handlers to reset their state. Usually generated from
 * a replication event.
 *
 */
public interface IResettingEvent {
	/**
	 * Indicates if the state must be completely reset on the subscribers after this event. This can happen if the
	 * initialization of the current server is missing events, if the connection to the event source was lost
	 * for some time or if the event received is an insert, update or delete operation occurred on a schema itself
	 *
	 * @return true if the state needs to be reset
	 */
	boolean shouldReset();

	/**
	 * Indicates if the structure of the system changed and no data change handled form this event.
	 *
	 * @return true if the structure has changed
	 */
	boolean hasSchemaChanged();
}
