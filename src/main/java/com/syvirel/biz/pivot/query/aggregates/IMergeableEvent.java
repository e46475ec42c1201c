package com.syvirel.biz.pivot.query.aggregates;

/**
 * Interface for events that can be merged with another one.
 *
 * @param <T> the type of the event
 */
public interface IMergeableEvent<T> {

	/**
	 * Merges the event described from {@code target} into one of the 2 objects that describe the 2 events.
	 *
	 * @param target the event to merge into the current object
	 * @return the current object which description of the change is now the merged one
	 */
	T mergeEvents(T target);
}
