package com.selsaren.dic;

import java.io.Serializable;

/**
 * A point.
 *
 */
public interface IPoint extends Serializable {

	/**
	 * @return The number of values the point contains.
	 */
	int length();

	/**
	 * Retrieve the coordinate at the given index in the point.
	 *
	 * @return The coordinate
	 */
	int getCoordinate(int i);

	/**
	 * @return A copy of the coordinates of the point.
	 */
	int[] getCoordinates();

	/**
	 * Transfer the coordinates of the point in a given destination buffer.
	 *
	 * @param destination The buffer where to copy the coordinates.
	 */
	void transferCoordinates(int[] destination);

	/**
	 * Transfer the coordinates at the given positions of the point in the given destination buffer.
	 *
	 * @param coordinatePositions Array of coordinate positions to read in the list.
	 * @param destination         The buffer where to copy the coordinates.
	 */
	void transferCoordinates(int[] coordinatePositions, int[] destination);

}
