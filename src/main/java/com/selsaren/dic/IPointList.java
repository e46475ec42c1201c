package com.selsaren.dic;

import com.selsaren.chunk.IArray;
import com.selsaren.chunk.impl.TableColumn;
import com.selsaren.column.IUnnamedColumnarTable;

import java.io.Serializable;

/**
 * List of points where coordinates are arranged in a columnar manner.
 *
 */
public interface IPointList extends Serializable, IUnnamedColumnarTable {

	/**
	 * @return The number of points in the list.
	 */
	int size();

	/**
	 * Read the coordinates of the point at the given position in the list.
	 *
	 * @param position The point position.
	 * @return An array containing all the coordinates of the point.
	 */
	int[] readCoordinates(int position);

	/**
	 * Read the point at a given position in the list.
	 *
	 * @return The point
	 */
	IPoint readPoint(int pointPosition);

	/**
	 * Read the length of the point at a given position in the list.
	 *
	 * @param pointPosition The point position.
	 * @return The length.
	 */
	int readLength(int pointPosition);

	/**
	 * Read the coordinate of the point at a given index.
	 *
	 * @param pointPosition     The point position.
	 * @param coordinatePosition The index of the coordinate to be returned.
	 * @return The coordinate.
	 */
	int readCoordinate(int pointPosition, int coordinatePosition);

	/**
	 * Transfer the coordinates of the point at the given position in a given destination buffer.
	 *
	 * @param pointPosition The point position.
	 * @param destination   The buffer where to copy the coordinates.
	 */
	void transferCoordinates(int pointPosition, int[] destination);

	/**
	 * Transfer the coordinates at the given positions of the point at the given position in a given destination buffer.
	 *
	 * @param pointPosition       The point position.
	 * @param coordinatePositions Array of coordinate positions to read.
	 * @param destination         The buffer where to copy the coordinates.
	 */
	void transferCoordinates(int pointPosition, int[] coordinatePositions, int[] destination);

	/**
	 * Read the hashcode of the point at the given position in the list.
	 *
	 * @param position The position of the point from which the hashcode must be read.
	 * @return The hashcode of the concerned point.
	 */
	int readHashCode(int position);

	/**
	 * Equality function between the point at the given position in the list, and the given point.
	 *
	 * @param position The position of the point that must be compared to the given one.
	 * @param point    The point that must be compared to the one at the given position.
	 * @return {@code true} if the two points are equals, {@code false} otherwise.
	 */
	boolean equals(int position, int[] point);

	/**
	 * Equality function between the point at the given position in the list, and the given point.
	 *
	 * @param position           The position of the point that must be compared to the given one.
	 * @param point              The point that must be compared to the one at the given position.
	 * @param coordinatePositions Array of coordinate positions to ignore during the equality test.
	 * @return {@code true} if the two points are equals, {@code false} otherwise.
	 */
	boolean equals(int position, int[] point, int[] coordinatePositions);

	/**
	 * Equality function between the points at two given positions in the list.
	 *
	 * @param pointPosition0            The position of the first point.
	 * @param pointPosition1            The position of the second point.
	 * @param ignoredCoordinatePosition The index of the coordinate to ignore on both points.
	 * @return {@code true} if the two points are equals, {@code false} otherwise.
	 */
	boolean equals(int pointPosition0, int pointPosition1, int ignoredCoordinatePosition);

	/**
	 * Equality function between the point at the given position in the list, and the given point.
	 *
	 * @param pointPosition             The position of the point that must be compared to the given one.
	 * @param ignoredCoordinatePosition The index of the coordinate to ignore on both points.
	 * @param point                     The point that must be compared to the one at the given position.
	 * @return {@code true} if the two points are equals, {@code false} otherwise.
	 */
	boolean equals(int pointPosition, int ignoredCoordinatePosition, int[] point);

	/**
	 * Coordinates are primitive ints, so no cell of this columnar view is ever null.
	 */
	@Override
	default boolean isNull(int position, int columnIndex) {
		return false;
	}

	/**
	 * In the table view, a row is a point and a column is a coordinate index. read(p, i) is
	 * coordinate i of point p, boxed to an Integer.
	 */
	@Override
	default Object read(int position, int columnIndex) {
		return this.readCoordinate(position, columnIndex);
	}

	/**
	 * Coordinates are ints only, so a boolean read always throws IllegalStateException.
	 */
	@Override
	default boolean readBoolean(int position, int columnIndex) {
		return throwInvalidType();
	}

	// Avoids explicitly casting the return to an Object at call site.
	// This is done by asserting that the passed argument is of type Object with the generic method
	private <T> T throwInvalidType() {
		throw new IllegalStateException("Invalid target type");
	}

	@Override
	default int readInt(int position, int columnIndex) {
		return this.readCoordinate(position, columnIndex);
	}

	/**
	 * Only int reads are allowed. Long, float and double reads always throw rather than widening
	 * the int coordinate.
	 */
	@Override
	default long readLong(int position, int columnIndex) {
		return throwIncompatibleType();
	}

	@Override
	default float readFloat(int position, int columnIndex) {
		return throwIncompatibleType();
	}

	@Override
	default double readDouble(int position, int columnIndex) {
		return throwIncompatibleType();
	}

	/**
	 * The bound on Number lets the result be returned from methods declared long, float or double
	 * without a cast. Because the method always throws, no unboxing ever happens.
	 */
	private <T extends Number> T throwIncompatibleType() {
		throw new IllegalStateException("Cannot read a dictionarized value as a number different from an int.");
	}

	/**
	 * Each call builds a new TableColumn over this list for the given coordinate index; nothing is
	 * cached between calls.
	 */
	@Override
	default IArray getColumn(int columnIndex) {
		return new TableColumn(this, columnIndex);
	}

}
