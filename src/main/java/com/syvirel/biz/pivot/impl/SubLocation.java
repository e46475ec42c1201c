package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;

import java.util.Arrays;
import java.util.Collection;

/**
 * Optimized implementation of a location, that keeps a reference to a metadata LocationPattern and
 * has an associated array of coordinates, similar to {@link LocationImpl}.
 * {@link #getCoordinate(int, int)} retrieves the coordinate by checking the presence of the value in the
 * pattern and reading it either in the pattern or the location.
 * 
 * 
 */
public class SubLocation extends AbstractSubLocation {

	private static final long serialVersionUID = 2014937376234634902L;

	/** Coordinates identifying this object in the context of the pattern. */
	protected final Object[] expressedCoordinates;
	/**  Hash code of this object */
	protected final int hashCode;
	/** Is there a range coordinate in this location */
	protected final boolean isRange;

	/**
	 * Constructor.
	 * 
	 * @param locationPattern Metadata of the location
	 * @param expressedCoordinates Coordinates of the location
	 */
	public SubLocation(ILocationPattern locationPattern, Object[] expressedCoordinates) {
		super(locationPattern);

		// The pattern's hash is the seed, so equal coordinates under different patterns usually
		// give different hashes.
		int hash = locationPattern.hashCode();
		int expressedCoordinatesSize = locationPattern.getPatternCount();

		// Validate parameters
		if (null == expressedCoordinates || expressedCoordinatesSize != expressedCoordinates.length) {
			throw new IllegalArgumentException(
					"Inadequate coordinates: " + Arrays.toString(expressedCoordinates) + " (pattern= " + locationPattern + ")");
		}

		// The location already counts as a range when its pattern does not cover every range
		// coordinate. A null or Collection coordinate below also makes it one.
		boolean range = !locationPattern.coversAllRangeCoords();
		for (int i = 0; i < expressedCoordinates.length; i++) {
			Object coordinate = expressedCoordinates[i];

			int hierarchy = locationPattern.getHierarchy(i);
			int level = locationPattern.getLevel(i);

			if (coordinate != null) {
				hash += LocationUtil.hashMix(hierarchy, level) * coordinate.hashCode();
			} else {
				// A null coordinate adds a fixed constant instead, so the hash stays defined
				// without calling hashCode on null.
				hash += LocationUtil.hashMix(hierarchy, level) * ILocation.WILDCARD_HASHCODE;
			}
			if (coordinate == null || coordinate instanceof Collection<?>) {
				range = true;
			}

		}

		// The array is kept as given, not copied. Changing it later would make it disagree with
		// the hash cached below.
		this.expressedCoordinates = expressedCoordinates;
		this.hashCode = hash;
		this.isRange = range;
	}

	@Override
	public Object[][] arrayCopy() {
		Object[][] parentArray = this.locationPattern.arrayCopy();
		for (int i = 0; i < this.locationPattern.getPatternCount(); i++) {
			// Start from the pattern's grid and overwrite only the expressed cells.
			parentArray[this.locationPattern.getHierarchy(i)][this.locationPattern.getLevel(i)] =
					this.expressedCoordinates[i];
		}
		return parentArray;
	}

	@Override
	public Object getCoordinate(int hierarchyIdx, int levelIndex) {

		int rangeCoordPosition = this.locationPattern.getPatternIndex(hierarchyIdx, levelIndex);

		// -1 means the pattern does not express this cell, so the value comes from the pattern's
		// reference location.
		if (rangeCoordPosition==-1) {
			return this.locationPattern.getReference().getCoordinate(hierarchyIdx, levelIndex);
		} else {
			return this.expressedCoordinates[rangeCoordPosition];
		}
	}

	@Override
	public boolean isRange() {
		return isRange;
	}

	@Override
	public int hashCode() {
		return this.hashCode;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (o == this) {
			return true;
		} else if (o instanceof SubLocation) {
			SubLocation other = (SubLocation) o;
			// Same or equal pattern: compare coordinates by position. The constructor keeps each
			// array's length equal to its pattern count. Otherwise fall back to the general
			// location comparison.
			if (locationPattern == other.locationPattern || locationPattern.equals((other.locationPattern))) {
				for (int i = 0; i < expressedCoordinates.length; i++) {
					Object c1 = expressedCoordinates[i];
					Object c2 = other.expressedCoordinates[i];

					// Null matches only null. Identity is checked before calling equals.
					if (c1 == null ? c2 != null : (c1 != c2 && !c1.equals(c2))) {
						return false;
					}
				}
				return true;
			}
			else {
				return LocationUtil.equals(this, other);
			}
		} else if (o instanceof ILocation) {
			return LocationUtil.equals(this, (ILocation) o);
		}
		return false;
	}

}
