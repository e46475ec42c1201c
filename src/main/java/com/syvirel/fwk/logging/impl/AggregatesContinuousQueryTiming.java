package com.syvirel.fwk.logging.impl;

/**
 * Each duration is a plain long that defaults to 0, so a phase that was never set reads as zero
 * rather than as missing.
 */
public class AggregatesContinuousQueryTiming extends ATiming {

	/**
	 * ATiming type
	 */
	public static final String AGGREGATES_CONTINUOUS_QUERY_TIMING_TYPE = "AGGREGATES_CONTINUOUS_QUERY_ENGINE";

	/**
	 * The time taken by the preparation of a continuous query event
	 */
	protected long eventDuration;

	/**
	 * The time taken by the computation of the real time update data structures
	 */
	protected long updateComputationDuration;

	/**
	 * The time taken by the serialization, sending and the reception of the real
	 * time update data structures on the client side
	 */
	protected long notificationDuration;

	/**
	 * Setting the type here means every instance reports the continuous query engine type without
	 * the caller having to set it.
	 */
	public AggregatesContinuousQueryTiming() {
		this.type = AGGREGATES_CONTINUOUS_QUERY_TIMING_TYPE;
	}

	/**
	 * Return the duration of a continuous query event computing.
	 *
	 * @return the duration
	 */
	public long getEventDuration() {
		return eventDuration;
	}

	/**
	 * Set the duration of a continuous query event computing.
	 * 
	 * @param eventDuration the event duration to set
	 */
	public void setEventDuration(long eventDuration) {
		this.eventDuration = eventDuration;
	}

	/**
	 * Return the duration of the computation of the real time update data
	 * structures.
	 *
	 * @return the duration
	 */
	public long getUpdateComputationDuration() {
		return updateComputationDuration;
	}

	/**
	 * Set the duration of the computation of the real time update data structures.
	 * 
	 * @param updateComputationDuration the update computation duration to set
	 */
	public void setUpdateComputationDuration(long updateComputationDuration) {
		this.updateComputationDuration = updateComputationDuration;
	}

	/**
	 * Return the duration of the serialization, sending and the reception of the
	 * real time update data structures on the client side
	 * 
	 * @return the duration
	 */
	public long getNotificationDuration() {
		return notificationDuration;
	}

	/**
	 * Set the duration of the serialization, sending and the reception of the real
	 * time update data structures on the client side.
	 * 
	 * @param notificationDuration the notification duration to set
	 */
	public void setNotificationDuration(long notificationDuration) {
		// None of these setters checks its value, so a negative duration is stored exactly as
		// given.
		this.notificationDuration = notificationDuration;
	}

}
