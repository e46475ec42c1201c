/*
 * Presents integer columns as a point list without copying them: point i is row i read across all
 * columns, so coordinate c of point i is columns[c].readInt(i). Reads, coordinate transfers and
 * equality checks go straight to the columns. The point count comes from the caller. Reading a
 * whole point as an array or an IPoint is rejected, so callers must use the per-coordinate or
 * transfer methods.
 */
package com.syvirel.biz.pivot.contribution.impl;

import com.selsaren.chunk.IArray;
import com.selsaren.dic.IPoint;
import com.selsaren.dic.IPointList;
import com.selsaren.util.impl.PointHashing;

public class ColumnWrappingPointList implements IPointList {

	private static final long serialVersionUID = 1L;

	/**
	 * All integer columns holding the point coordinates.
	 */
	protected final IArray[] columns;

	/**
	 * The number of points in this point list.
	 */
	protected final int size;

	public ColumnWrappingPointList(final IArray[] columns, final int size) {
		this.columns = columns;
		this.size = size;
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public int readLength(final int pointPosition) {
		// Every point has the same length, the number of columns, so the position is not used.
		return this.columns.length;
	}

	@Override
	public int readCoordinate(final int pointPosition, final int coordinateIndex) {
		return this.columns[coordinateIndex].readInt(pointPosition);
	}

	@Override
	public void transferCoordinates(final int pointPosition, final int[] coordinates) {
		final IArray[] columns = this.columns;
		final int numColumns = columns.length;
		assert coordinates != null && coordinates.length == numColumns;
		for (int c = 0; c < numColumns; c++) {
			coordinates[c] = columns[c].readInt(pointPosition);
		}
	}

	/**
	 * The filter picks which columns to read and in what order: with filter {2, 0}, coordinates[0]
	 * gets column 2 and coordinates[1] gets column 0. The target array is therefore sized to the
	 * filter, not to the column count.
	 */
	@Override
	public void transferCoordinates(final int pointPosition, final int[] filter, final int[] coordinates) {
		final IArray[] columns = this.columns;
		final int numFilters = filter.length;
		assert coordinates != null && coordinates.length == numFilters;
		for (int f = 0; f < numFilters; f++) {
			final int c = filter[f];
			coordinates[f] = columns[c].readInt(pointPosition);
		}
	}

	@Override
	public int readHashCode(final int pointPosition) {
		return PointHashing.hashCode(this, pointPosition);
	}

	@Override
	public boolean equals(final int position, final int[] coordinates) {
		final IArray[] columns = this.columns;
		final int numColumns = columns.length;
		assert coordinates != null && coordinates.length == numColumns;
		// Stops at the first column whose value differs from the given coordinate.
		for (int c = 0; c < numColumns; c++) {
			if (coordinates[c] != columns[c].readInt(position)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares filter-selected columns against the given array in filter order, so coordinates[f]
	 * is matched to column filter[f].
	 */
	@Override
	public boolean equals(final int position, final int[] filter, final int[] coordinates) {
		final IArray[] columns = this.columns;
		final int numFilters = filter.length;
		assert coordinates != null && coordinates.length == numFilters;
		for (int f = 0; f < numFilters; f++) {
			final int c = filter[f];
			if (coordinates[f] != columns[c].readInt(position)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares two points of this list on a single coordinate by reading the same column at both
	 * rows.
	 */
	@Override
	public boolean equals(final int position1, final int position2, final int coordinate) {
		final IArray column = this.columns[coordinate];
		return column.readInt(position1) == column.readInt(position2);
	}

	/**
	 * Both points come from the same columns, so no length check is needed; an empty filter yields
	 * true.
	 */
	@Override
	public boolean equals(final int position1, final int position2, final int[] filter) {
		final IArray[] columns = this.columns;
		for (int f = 0, numFilters = filter.length; f < numFilters; f++) {
			final IArray column = columns[filter[f]];
			if (column.readInt(position1) != column.readInt(position2)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int[] readCoordinates(final int pointPosition) {
		// Reading a whole point from the columns is too inefficient to be supported.
		throw new UnsupportedOperationException("Inefficient");
	}

	@Override
	public IPoint readPoint(int pointPosition) {
		throw new UnsupportedOperationException("Inefficient");
	}
}
