package com.syvirel.biz.pivot;

import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.io.Serializable;

/**
 * A location pattern. A location pattern is a partial location, where 'all' member
 * coordinates are replaced by an indicator. Hierarchies not present in the pattern also
 * disappear from the corresponding locations when generated.
 *
 * A location pattern is meant to generate locations from more than one coordinate in some
 * given hierarchies and levels to describe all combinations of those hierarchies and levels.
 * For instance, it can be used to describe all the combinations of two specific countries,
 * or a range of dates (as a list of times to aggregate over for example).
 *
 * Note: a pattern cannot contain the same position twice and the position must be included in the
 * pattern.
 *
 * Implementation detail: All positions are stored in ascending order.
 *
 */
public interface ILocationPattern extends Serializable {

	/**
	 * Getter for the initial location this pattern was built on.
	 *
	 * @return The reference location
	 */
	ILocation getReference();

	/**
	 * Number of matching within this pattern
	 *
	 * @return The number of match
	 */
	int getPatternCount();

	/**
	 * Number of hierarchies
	 *
	 * @return The number of hierarchy
	 */
	int getHierarchyCount();

	/**
	 * Getter for the ith hierarchy
	 *
	 * @return The ith hierarchy
	 */
	int getHierarchy(int i);

	/**
	 * Getter for the ith level
	 *
	 * @return The ith level
	 */
	int getLevel(int i);

	/**
	 * Getter for the position for the ith location and jth pattern element
	 *
	 * @return The position of the jth element of the ith location
	 */
	int getPatternIndex(int i, int j);

	/**
	 * Depth of a given hierarchy
	 *
	 * @return The depth of the hierarchy
	 */
	int getLevelDepth(int hierarchy);

	/**
	 * Whether all coordinates of the pattern contain all the ranges coordinates or not.
	 *
	 * @return {@code true} if all the range coordinates are covered by the location pattern, {@code false} otherwise.
	 */
	boolean coversAllRangeCoords();

	/**
	 * Converts the pattern to a 2D array
	 *
	 * @return The pattern as 2D array.
	 */
	Object[][] arrayCopy();

	/**
	 * Computes the hash code of the pattern.
	 *
	 * @return The hash code.
	 */
	@Override
	int hashCode();

	/**
	 * Gets the values of the pattern from a location
	 *
	 * @param location The location to extract from
	 * @return The pattern values
	 */
	Object[] extractValues(ILocation location);

	/**
	 * Extracts the values into a local array. This version allows instrumentation and can
	 * be replaced by a different implementation for numerical storage.
	 *
	 * @param location The location to extract from
	 * @param buffer The buffer to write the values in
	 */
	void extractValues(ILocation location, Object[] buffer);

	/**
	 * Generic extract method for storage location.
	 *
	 * @param locationList The location list to extract from
	 * @param locationIndex the index of the location to extract from
	 * @param values The buffer to write the values in
	 */
	void extractValues(ILocationList locationList, int locationIndex, Object[] values);

	/**
	 * Creates a new concrete location from the values.
	 *
	 * @param values the values to used during location building
	 * @return A generated location
	 */
	ILocation generate(Object[] values);

	/**
	 * Creates a new concrete location from the location list, at the given position
	 *
	 * @param locationList the list of locations to use to extract the values
	 * @param locationIndex the position in the location list where to extract the values to create the location
	 * @return A generated location
	 */
	ILocation generate(ILocationList locationList, int locationIndex);

	/**
	 * Creates a new concrete location from the coordinates.
	 *
	 * @param locationMapping the hierarchical mapping to use during location generation
	 * @param coordinates The coordinates
	 * @return A generated location
	 */
	ILocation generate(IHierarchicalMapping locationMapping, int[] coordinates);

	/**
	 * Intersects the pattern with a location
	 *
	 * @param location The location to intersect with
	 * @return The resulting location
	 */
	ILocation intersect(ILocation location);

	/**
	 * If a location is contained in the pattern or not.
	 *
	 * @param location The location to test
	 * @return true if it contains the location
	 */
	boolean contains(ILocation location);
}
