package com.selsaren.util.impl;

import com.selsaren.dic.IPointList;

/**
 * Hash codes of points (arrays of int coordinates). All the forms give the same hash for the same
 * coordinates, wherever they are read from.
 */
public class PointHashing {

	private PointHashing() {}

	/**
	 * Hashes coordinates.
	 *
	 * @param coordinates the coordinates
	 * @return the hash
	 */
	public static int hashCode(final int[] coordinates) {
		int hash = 1;
		for (final int c : coordinates) {
			hash = mix(hash, c);
		}
		return finish(hash);
	}

	/**
	 * Hashes the coordinates {@code key[mapping[0]], key[mapping[1]]...}.
	 *
	 * @param key the key
	 * @param mapping the positions to read in the key
	 * @return the hash
	 */
	public static int hashCode(final int[] key, final int[] mapping) {
		int hash = 1;
		for (final int m : mapping) {
			hash = mix(hash, key[m]);
		}
		return finish(hash);
	}

	/**
	 * Hashes a point of a point list.
	 *
	 * @param points the point list
	 * @param position the position of the point
	 * @return the hash
	 */
	public static int hashCode(final IPointList points, final int position) {
		int hash = 1;
		final int length = points.readLength(position);
		for (int i = 0; i < length; i++) {
			hash = mix(hash, points.readCoordinate(position, i));
		}
		return finish(hash);
	}

	/**
	 * Hashes the coordinates of a point of a point list at the given coordinate positions.
	 *
	 * @param points the point list
	 * @param position the position of the point
	 * @param coordinatePositions the coordinate positions to read
	 * @return the hash
	 */
	public static int hashCode(final IPointList points, final int position, final int[] coordinatePositions) {
		int hash = 1;
		for (final int c : coordinatePositions) {
			hash = mix(hash, points.readCoordinate(position, c));
		}
		return finish(hash);
	}

	private static int mix(final int hash, final int coordinate) {
		return 31 * hash + coordinate;
	}

	private static int finish(final int hash) {
		// Spreads the bits so that close points do not fall in close slots.
		final int h = hash * 0x9E3779B9;
		return h ^ (h >>> 16);
	}

}
