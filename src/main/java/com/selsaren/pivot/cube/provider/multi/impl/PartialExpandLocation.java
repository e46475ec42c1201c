/*
 * Presents a child location as a location over another hierarchy set, using an index array where
 * slot h+1 holds one plus the child hierarchy for hierarchy h, or -1 when h has no counterpart.
 * Mapped hierarchies read coordinates and depths from the child. Unmapped ones appear as a single
 * level holding "AllMember". The hash is computed once, in the constructor, over every coordinate.
 * Equality between two instances of this class compares arrays and children first, and otherwise
 * falls back to a generic location comparison.
 */
package com.selsaren.pivot.cube.provider.multi.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.impl.LocationPattern;
import com.syvirel.biz.pivot.impl.LocationUtil;

import java.util.Arrays;

/**
 * {@link ILocation} extension which expands an inner location through a hierarchy mapping.
 *
 */
public class PartialExpandLocation implements ILocation {

	/** Inner location, typically a filter. */
	protected final ILocation childLocation;
	/** Provides mapping between inner filter and the partial aggregate provider hierarchies. */
	protected final int[] parentToChild;

	/** Cached hash. */
	protected final int hashCode;

	/**
	 * Constructor.
	 *
	 * @param childLocation Inner location, typically a filter location.
	 * @param parentToChild Mapping between inner filter location  and the partial aggregate provider hierarchies.
	 */
	public PartialExpandLocation(final ILocation childLocation, final int[] parentToChild) {
		// Both fields must be set before the hash loop, because getHierarchyCount, getLevelDepth
		// and getCoordinate all read them.
		this.childLocation = childLocation;
		this.parentToChild = parentToChild;

		int hashCode = 0;
		for (int h = 0; h < getHierarchyCount(); h++) {
			for (int l = 0; l < getLevelDepth(h); l++) {
				// Each coordinate's hash is weighted by a mix of its hierarchy and level, so equal
				// values at different positions contribute differently.
				final int coef = LocationUtil.hashMix(h, l);
				final Object coordinate = getCoordinate(h, l);
				if (coordinate != null) {
					hashCode += coef * coordinate.hashCode();
				} else {
					// A non zero value for null coordinates
					hashCode += coef * ILocation.WILDCARD_HASHCODE;
				}
			}
		}
		// Neither the child nor the array is copied, so both must stay unchanged after
		// construction for this cached hash to remain valid.
		this.hashCode = hashCode;
	}

	@Override
	public Object[][] arrayCopy() {
		int numHierarchies = this.getHierarchyCount();
		Object[][] copy = new Object[numHierarchies][];
		for (int h = 0; h < numHierarchies; h++) {
			// Copy the coordinates of hierarchy h
			copy[h] = LocationUtil.copyPath(this, h);
		}
		return copy;
	}

	@Override
	public ILocationPattern createPattern(boolean[][] pattern) {
		return new LocationPattern(this, pattern);
	}

	@Override
	public ILocationPattern createRangeCoordPattern() {
		return new LocationPattern(this);
	}

	@Override
	public Object getCoordinate(int hierarchyIndex, int levelIndex) {
		// Example: for parentToChild = [0, 2, -1], hierarchy 0 reads child hierarchy 1 at the same
		// level, while hierarchy 1 is unmapped and yields AllMember at level 0.
		final int childHierIdx = this.parentToChild[hierarchyIndex + 1];
		if (childHierIdx != -1) {
			return this.childLocation.getCoordinate(childHierIdx - 1, levelIndex);
		} else if (hierarchyIndex >= 0 && hierarchyIndex < this.getHierarchyCount()) {
			// Only 0 (root) for fake levels
			if (levelIndex != 0)
				throw new IllegalArgumentException("Illegal level index= " + levelIndex + " (only 0 is supported)");
			// Unmapped hierarchies expose only their root level, consistent with the depth of 1
			// reported by getLevelDepth.
			return "AllMember";
		} else {
			throw new IllegalArgumentException("Illegal hierarchy index= " + hierarchyIndex);
		}
	}

	@Override
	public int getHierarchyCount() {
		// Slot 0 of the array never stands for a hierarchy, so the count is one less than the
		// array length.
		return this.parentToChild.length - 1;
	}

	@Override
	public int getLevelDepth(int hierarchyIndex) {
		final int childHierIdx = this.parentToChild[hierarchyIndex + 1];
		if (childHierIdx != -1) {
			return this.childLocation.getLevelDepth(childHierIdx - 1);
		} else if (hierarchyIndex >= 0 && hierarchyIndex < this.getHierarchyCount()) {
			return 1;
		} else {
			throw new IllegalArgumentException("Illegal hierarchy index= " + hierarchyIndex);
		}

	}

	@Override
	public boolean isRange() {
		// Range status comes only from the child; the AllMember levels never change it.
		return this.childLocation.isRange();
	}

	@Override
	public String toString() {
		return LocationUtil.locationToString(this);
	}

	@Override
	public int hashCode() {
		return this.hashCode;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ILocation))
			return false;

		if (obj instanceof PartialExpandLocation) {
			final PartialExpandLocation other = (PartialExpandLocation) obj;
			// Instances with identical or equal arrays are equal exactly when their children are;
			// when the arrays differ, the coordinate-wise comparison below still decides.
			if (this.parentToChild == other.parentToChild || Arrays.equals(this.parentToChild, other.parentToChild)) {
				return this.childLocation == other.childLocation || this.childLocation.equals(other.childLocation);
			}
		}
		// Reached for other ILocation types, or for instances of this class whose arrays differ.
		return LocationUtil.equals(this, (ILocation) obj);
	}

}
