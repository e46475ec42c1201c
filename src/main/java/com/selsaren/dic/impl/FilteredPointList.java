package com.selsaren.dic.impl;

import com.selsaren.dic.IPointList;
import com.selsaren.util.impl.PointHashing;

/**
 * Implementation of {@link IPointList } backed by another {@link #source} point list of
 * points bigger than the ones in this list. Every query is filtered according to an array in
 * the constructor.
 */
public class FilteredPointList implements IPointList {

	/** Serial version UID for serialization */
	private static final long serialVersionUID = -6752598556507919535L;

	/** Original source. */
	protected final IPointList source;

	/** Filter that maps the indices form the client to the original source. */
	protected final int[] filter;

	/**
	 * Constructor.
	 * 
	 * @param source     The original source.
	 * @param filter     The indices to select from the source.
	 */
	public FilteredPointList(final IPointList source, final int[] filter) {
		this.source = source;
		this.filter = filter;
	}

	@Override
	public int size() {
		// Every source point is visible. Only the coordinates are filtered.
		return this.source.size();
	}

	@Override
	public Point readPoint(final int pointPosition) {
		return new Point(this.readCoordinates(pointPosition));
	}

	@Override
	public int readLength(final int pointPosition) {
		// Every point has the same length, filter.length, whatever its position.
		return this.filter.length;
	}

	@Override
	public int[] readCoordinates(final int pointPosition) {
		final int[] coordinates = new int[this.filter.length];
		this.transferCoordinates(pointPosition, coordinates);
		return coordinates;
	}

	@Override
	public int readCoordinate(final int pointPosition, final int coordinateIndex) {
		// coordinateIndex indexes this filter, not the source point.
		return this.source.readCoordinate(pointPosition, this.filter[coordinateIndex]);
	}

	@Override
	public void transferCoordinates(final int pointPosition, final int[] coordinates) {
		// The loop direction does not change the result. Exactly filter.length entries are
		// written, so coordinates must be at least that long.
		for(int i = this.filter.length - 1; i >= 0; i--) { // iterating in the other direction!
			coordinates[i] = this.source.readCoordinate(pointPosition, this.filter[i]);
		}
	}

	@Override
	public void transferCoordinates(final int pointPosition, final int[] filter, final int[] coordinates) {
		for(int i = filter.length - 1; i >= 0; i--) { // iterating in the other direction!
			// The two filters compose. With this.filter {2,5,7} and a caller filter {0,2}, source
			// coordinates 2 and 7 are read.
			coordinates[i] = this.source.readCoordinate(pointPosition, this.filter[filter[i]]);
		}
	}

	@Override
	public int readHashCode(final int pointPosition) {
		// The hash covers only the source coordinates selected by the filter.
		return PointHashing.hashCode(this.source, pointPosition, this.filter);
	}

	@Override
	public boolean equals(final int position1, final int position2, final int coordinate) {
		return this.source.equals(position1, position2, this.filter[coordinate]);
	}

	@Override
	public boolean equals(final int position1, final int position2, final int[] filter) {
		for(final int aFilter : filter) {
			if(!this.source.equals(position1, position2, this.filter[aFilter])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(final int position, final int[] coordinates) {
		// coordinates[i] is compared with source coordinate filter[i].
		return this.source.equals(position, this.filter, coordinates);
	}

	@Override
	public boolean equals(final int position, final int[] filter, final int[] coordinates) {
		for(int i = 0; i < filter.length; i++) {
			if (coordinates[i] != this.source.readCoordinate(position, this.filter[filter[i]])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the {@link #source}
	 */
	public IPointList getReference() {
		return this.source;
	}

	/**
	 * @return the {@link #filter}
	 */
	public int[] getFilter() {
		// This returns the internal array itself, so changing it changes what this list exposes.
		return this.filter;
	}
}
