/*
 * A reusable location whose values at the pattern's positions are swapped in place through
 * setExpressedCoordinates, while every other hierarchy and level is read from the pattern's
 * reference location. The coordinate array is stored by reference, so changing its contents later
 * does not reset the cache; call the setter again instead. The hash code and the range flag are
 * computed together on first demand by either hashCode or isRange and are cached until the next
 * set. A coordinate set must be supplied before hashCode, isRange, getCoordinate or arrayCopy is
 * used.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;

import java.util.Arrays;
import java.util.Collection;

/**
 * {@link ILocation} implementation that can be re-used thanks to {@link #setExpressedCoordinates(Object[])}.
 *
 */
public class MutableSubLocation extends AbstractSubLocation {

	/** SerialVersionUID */
	private static final long serialVersionUID = 1;

	/** Values of the expressed coordinates */
	protected Object[] expressedCoordinates;

	/** hashCode computing flag */
	protected boolean hashCodeComputed;

	/** Hash code */
	protected int hashCode;

	/** isRange computing flag */
	protected boolean isRange;

	/**
	 * Construct.
	 *
	 * @param locationPattern Location pattern
	 */
	public MutableSubLocation(ILocationPattern locationPattern) {
		super(locationPattern);
		hashCodeComputed = false;
	}

	/**
	 * Sets the expressed coordinates, one per pattern position.
	 *
	 * @param coords Coordinates
	 */
	public void setExpressedCoordinates(Object[] coords) {
		final int patternCount = locationPattern.getPatternCount();
		// There must be exactly one value per pattern position: a two-position pattern given three
		// values, or null, is rejected.
		if (null == coords || patternCount != coords.length) {
			throw new IllegalArgumentException(
					"Inadequate coordinates: " + Arrays.toString(coords) + " (pattern= " + locationPattern + ")");
		}
		// The cache is invalidated so that the next hashCode or isRange call recomputes from the
		// new values.
		this.hashCodeComputed = false;
		this.expressedCoordinates = coords;
	}

	/**
	 * Compute {@link #hashCode} and {@link #isRange}.
	 *
	 * @param coords Coordinates
	 */
	protected void computeHashCodeAndIsRange(Object[] coords) {
		// The hash starts from the pattern's hash, so the same values under different patterns
		// usually hash differently.
		int hashCode = locationPattern.hashCode();
		// A pattern that does not cover all range coordinates makes the location a range whatever
		// the values are.
		boolean range = !locationPattern.coversAllRangeCoords();
		final int numCoords = coords.length;
		for (int c = 0; c < numCoords; c++) {
			Object coordinate = coords[c];
			int hier = locationPattern.getHierarchy(c);
			int level = locationPattern.getLevel(c);

			if (coordinate != null) {
				// Each position adds its value's hash weighted by hashMix of its hierarchy and
				// level, so swapping values between positions changes the sum.
				hashCode += LocationUtil.hashMix(hier, level) * coordinate.hashCode();
			} else {
				hashCode += LocationUtil.hashMix(hier, level) * ILocation.WILDCARD_HASHCODE; // We hash null coordinates
			}

			// A null wildcard or a Collection makes the location a range: {"EUR", null} is a range
			// and {"EUR", "USD"} is not.
			if (coordinate == null || coordinate instanceof Collection<?>) {
				range = true;
			}
		}
		this.hashCode = hashCode;
		this.isRange = range;
	}

	/** {@inheritDoc} */
	@Override
	public Object[][] arrayCopy() {
		final ILocationPattern pattern = this.locationPattern;
		Object[][] parentArray = pattern.arrayCopy();
		final int numPatterns = pattern.getPatternCount();
		for (int i = 0; i < numPatterns; i++) {
			// The pattern's copy is a hierarchy-by-level grid; position i, say hierarchy 1 and
			// level 2, overwrites cell [1][2].
			parentArray[pattern.getHierarchy(i)][pattern.getLevel(i)] = expressedCoordinates[i];
		}
		return parentArray;

	}

	/** {@inheritDoc} */
	@Override
	public Object getCoordinate(int hierarchyIdx, int levelIndex) {
		int rangeCoordPosition = this.locationPattern.getPatternIndex(hierarchyIdx, levelIndex);
		// A result of -1 means the pattern does not express this level, so the fixed value comes
		// from the pattern's reference.
		if (rangeCoordPosition == -1) {
			return this.locationPattern.getReference().getCoordinate(hierarchyIdx, levelIndex);
		}
		return this.expressedCoordinates[rangeCoordPosition];
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRange() {
		if (!this.hashCodeComputed) {
			this.computeHashCodeAndIsRange(this.expressedCoordinates);
			this.hashCodeComputed = true;
		}
		return this.isRange;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		if (!this.hashCodeComputed) {
			this.computeHashCodeAndIsRange(this.expressedCoordinates);
			this.hashCodeComputed = true;
		}
		return this.hashCode;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o == this) {
			return true;
		}
		if (o instanceof MutableSubLocation) {
			final MutableSubLocation other = (MutableSubLocation) o;
			// Unequal cached hashes reject cheaply before any coordinate comparison.
			if (this.hashCode() != other.hashCode()) {
				return false;
			}
			// With different patterns, positions do not line up and the general comparison is
			// needed; with the same pattern, comparing values position by position is enough.
			if (this.locationPattern != other.locationPattern && !this.locationPattern.equals(other.locationPattern)) {
				return LocationUtil.equals(this, other);
			}
			return Arrays.equals(this.expressedCoordinates, other.expressedCoordinates);
		} else if (o instanceof ILocation) {
			// Other ILocation implementations are compared through the shared utility.
			return LocationUtil.equals(this, (ILocation) o);
		} else {
			return false;
		}
	}
}
