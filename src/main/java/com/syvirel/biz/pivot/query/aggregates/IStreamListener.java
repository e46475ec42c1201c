package com.syvirel.biz.pivot.query.aggregates;

import com.selsaren.multiversion.IEpoch;

/**
 * Listener of the stream.
 */
public interface IStreamListener {

	/**
	 * Trigger when an event is received by the stream.
	 *
	 * @param stream the stream that sent the message
	 * @param event the current and last event received
	 * @param epoch the epoch of the last version to which this event should be associated to (can be {@code null} if the event is not related to an active pivot)
	 * @param <EventT> the type of the event sent
	 * @return true if this event can be the cause of a change in this listener, false otherwise (no guarantee is made in case where {@code null} is returned by the source plugin for grouping events of this type)
	 */
	<EventT> boolean onEvent(IStream<EventT> stream, EventT event, IEpoch epoch);

	/**
	 * Trigger when the listener has been removed.
	 * Does nothing by default.
	 */
	default void unregistered() {
		// DEFAULT: NOTHING ON PURPOSE
	}
}
