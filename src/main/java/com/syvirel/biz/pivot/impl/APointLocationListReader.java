/*
 * Reads one point of an IPointLocationList, at the position a subclass reports through
 * getPosition. Coordinate reads, dictionarized values and array copies pass that position to the
 * list, while the hierarchy count and level depths come from the list's cleansed scope location
 * and are the same for every position. A subclass can therefore change the position and reuse the
 * same reader to go through the list. Equality is delegated to LocationUtil, and subclasses supply
 * hashCode.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationPattern;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

/**
 * {@link IPointLocationReader} implementation for accessing points in a {@link IPointLocationList}.
 * 
 */
public abstract class APointLocationListReader implements IPointLocationReader {

	/**
	 * {@link IPointLocationList} in which the points are read.
	 */
	protected final IPointLocationList points;

	/**
	 * Create a reader in the given {@link IPointLocationList}.
	 * 
	 * @param points The underlying {@link IPointLocationList} to read.
	 */
	protected APointLocationListReader(IPointLocationList points) {
		this.points = points;
	}
	
	/**
	 * Return the dictionarized expressed values in this location.
	 * 
	 */
	@Override
	public int[] getExpressedValues() {
		// Returns null when there is no pattern. Otherwise each range coordinate's mapping index
		// is read at the current position; for example, range coordinates {2, 5} give
		// {dictionarized value at index 2, dictionarized value at index 5}.
		final IPointLocationPattern pattern = getPointLocationPattern();
		if (pattern == null) {
			return null;
		}

		final int[] rangeCoords = pattern.getRangeCoordinates();
		final int[] rangeValues = new int[rangeCoords.length];

		for (int i = 0; i < rangeValues.length; ++i) {
			rangeValues[i] = this.getDictionarizedCoordinate(rangeCoords[i]);
		}
		return rangeValues;
	}
	
	/**
	 * Gets the position of the reader in the list.
	 * 
	 * @return The position
	 */
	protected abstract int getPosition();

	@Override
	public int getHierarchyCount() {
		// The shape comes from the scope, not from the current point.
		return this.points.getScope().getCleansedLocation().getHierarchyCount();
	}

	@Override
	public int getLevelDepth(final int hierarchyIndex) {
		return this.points.getScope().getCleansedLocation().getLevelDepth(hierarchyIndex);		
	}

	@Override
	public Object getCoordinate(int hierarchyIdx, int levelIndex) {
		return this.points.getCoordinate(this.getPosition(), hierarchyIdx, levelIndex);		
	}

	@Override
	public int getDictionarizedCoordinate(final int mappingIdx) {
		return this.points.getDictionarizedCoordinate(this.getPosition(), mappingIdx);
	}

	@Override
	public boolean isCoordinateExpressed(int mappingIdx) {
		// Whether a coordinate is expressed is decided by the list alone; the position is not
		// used.
		return this.points.isCoordinateExpressed(mappingIdx);
	}

	@Override
	public Object[][] arrayCopy() {
		// The copy holds the coordinates of the point at the moment of the call, and later
		// position changes do not affect it.
		return this.points.arrayCopy(this.getPosition());		
	}

	@Override
	public boolean isRange() {
		// A reader always denotes a single point, never a range.
		return false;
	}

	@Override
	public IHierarchicalMapping getMapping() {
		return this.points.getHierarchicalMapping();
	}

	@Override
	public String toString() {
		return LocationUtil.locationToString(this);
	}

	@Override
	public ILocationPattern createPattern(final boolean[][] pattern) {
		return new LocationPattern(this, pattern);
	}

	@Override
	public ILocationPattern createRangeCoordPattern() {
		return new LocationPattern(this);
	}

	/**
	 * Subclasses must keep this consistent with equals, which can treat this reader as equal to
	 * other ILocation implementations.
	 */
	@Override
	public abstract int hashCode();

	@Override
	public boolean equals(final Object obj) {
		if(obj == null) { return false; }
		if(obj == this) { return  true; }
		// Any ILocation is accepted and compared through LocationUtil.equals, not only other
		// readers.
		if(!(obj instanceof ILocation)) { return false; }
		return LocationUtil.equals(this, (ILocation) obj);
	}
	
}
