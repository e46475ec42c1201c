package com.ixdaro.util;

import java.util.Set;

/**
 * Tracks registered items and how many users each one currently has.
 * <p>
 * An item stays tracked from its registration until it is both deregistered and no longer used:
 * deregistering an item that is still in use only drops it at its last release.
 *
 * @param <T> the type of the items
 */
public interface IUsageTracker<T> {

	/**
	 * Starts tracking an item, with no user.
	 *
	 * @param item the item
	 */
	void register(T item);

	/**
	 * Stops tracking an item once it has no user.
	 *
	 * @param item the item
	 */
	void deregister(T item);

	/**
	 * Records one more user of an item.
	 *
	 * @param item the item
	 * @throws IllegalArgumentException if the item is not tracked
	 */
	void acquire(T item);

	/**
	 * Records that a user of an item stopped using it.
	 *
	 * @param item the item
	 * @throws IllegalArgumentException if the item is not tracked or has no user
	 */
	void release(T item);

	/**
	 * @param item an item
	 * @return {@code true} if the item is tracked
	 */
	boolean isTracking(Object item);

	/**
	 * @return a snapshot of the tracked items
	 */
	Set<T> getTrackedItems();
}
