package com.selsaren.pivot.cube.provider;

import com.syvirel.biz.pivot.ILocation;

import java.util.Set;

/**
 * Holds all the expanded location and and the removal location candidates during the expansion.
 *
 */
public interface IExpandLocationsResult {

	/**
	 * @return All expanded location.
	 */
	Set<ILocation> getExpandedLocations();

	/**
	 * @return All removal location candidates.
	 */
	Set<ILocation> getRemovedLocationsCandidates();

	/**
	 * @return Maximum size of the set {@link #getExpandedLocations()}.
	 */
	int getExpandedLocationsMaxSize();

	/**
	 * @param location Add a new expanded location to {@link #getExpandedLocations()}.
	 *
	 * @return true if the add successfully added.
	 */
	boolean addExpandedLocation(ILocation location);

	/**
	 *
	 * @param locations Add a new set of expanded location to {@link #getExpandedLocations()}.
	 *
	 * @return true if all elements were added, false otherwise.
	 */
	boolean addExpandedLocations(Set<ILocation> locations);

	/** Mark {@link #getExpandedLocations()} as overflowed. */
	void markOverflow();

	/** @return true if {@link IExpandLocationsResult#getExpandedLocations()} has overflowed. */
	boolean hasOverflowed();

	/**
	 * @param location Location to be tried in the removals.
	 */
	void addRemovedLocationCandidates(ILocation location);

	/**
	 * @param location Registry of locations to be tried in the removals.
	 */
	void addRemovedLocationsCandidates(Set<ILocation> location);
}
