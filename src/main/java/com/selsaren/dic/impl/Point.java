/*
 * Wraps an array of coordinates as a point whose hash is computed once at construction. Equality
 * checks that cached hash before comparing arrays element by element.
 */
package com.selsaren.dic.impl;

import com.selsaren.dic.IPoint;
import com.selsaren.util.impl.PointHashing;

import java.util.Arrays;

/**
 * An immutable {@link IPoint} over an array of coordinates, whose hash code is computed once.
 */
public class Point implements IPoint {

	private static final long serialVersionUID = 1L;

	/** The coordinates */
	protected final int[] coordinates;

	/** The hash code of the coordinates */
	protected final int hashCode;

	/**
	 * Constructor.
	 *
	 * @param coordinates the coordinates, not copied
	 */
	public Point(final int[] coordinates) {
		this.coordinates = coordinates;
		// The cached hash is what hashCode returns, so it is never recomputed.
		this.hashCode = PointHashing.hashCode(coordinates);
	}

	@Override
	public int length() {
		return this.coordinates.length;
	}

	@Override
	public int getCoordinate(final int i) {
		return this.coordinates[i];
	}

	@Override
	public int[] getCoordinates() {
		// Returns a copy, so callers cannot change this point's array through it.
		return this.coordinates.clone();
	}

	@Override
	public void transferCoordinates(final int[] destination) {
		System.arraycopy(this.coordinates, 0, destination, 0, this.coordinates.length);
	}

	@Override
	public void transferCoordinates(final int[] coordinatePositions, final int[] destination) {
		for (int i = 0; i < coordinatePositions.length; i++) {
			// Gathers selected coordinates: positions {2,0} over coordinates {5,6,7} give
			// destination {7,5}.
			destination[i] = this.coordinates[coordinatePositions[i]];
		}
	}

	@Override
	public int hashCode() {
		return this.hashCode;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Also rejects null and any other IPoint implementation, even one with equal coordinates.
		if (!(obj instanceof Point)) {
			return false;
		}
		final Point other = (Point) obj;
		// Comparing cached hashes first rejects most unequal points without scanning their arrays.
		return this.hashCode == other.hashCode && Arrays.equals(this.coordinates, other.coordinates);
	}

	@Override
	public String toString() {
		return Arrays.toString(this.coordinates);
	}

}
