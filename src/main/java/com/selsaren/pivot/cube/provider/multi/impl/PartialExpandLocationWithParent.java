package com.selsaren.pivot.cube.provider.multi.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.impl.LocationPattern;
import com.syvirel.biz.pivot.impl.LocationUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Uses a parent scope location to expand a child location.
 * <br>
 * Each hierarchy is either fully contained in the child location, or in the parent location.
 * The hierarchy mapping is given by {@link #parentToChild}.
 * <p>
 * For a hierarchy index {@code h} of this location:
 * <ul>
 *     <li>{@code getHierarchyCount()} is {@code parentToChild.length - 1},</li>
 *     <li>if {@code parentToChild[h + 1]} is {@code -1}, the hierarchy is read from {@link #parentScope} at index {@code h},</li>
 *     <li>otherwise the hierarchy is read from {@link #childLocation} at index {@code parentToChild[h + 1] - 1}.</li>
 * </ul>
 */
public class PartialExpandLocationWithParent implements ILocation {

	/** The location of the parent scope. */
	protected final ILocation parentScope;

	/** The location of the child scope. */
	protected final ILocation childLocation;

	/** Mapping of the hierarchies of this location to {@link #childLocation}, offset by one. The value {@code -1} indicates the hierarchy belongs to {@link #parentScope}. */
	protected final int[] parentToChild;

	/** The hashcode. */
	protected final int hashCode;

	/** Whether there is a range in the coordinates contained in this location. */
	protected final boolean isRange;

	public PartialExpandLocationWithParent(
			ILocation parentScope,
			ILocation childLocation,
			int[] parentToChild) {
		// Fields are assigned before the loop below because getHierarchyCount, getLevelDepth and
		// getCoordinate read them.
		this.parentScope = parentScope;
		this.childLocation = childLocation;
		this.parentToChild = parentToChild;

		boolean isRange = false;
		int hashCode = 0;

		// The hash and range flag are computed once from the resolved coordinates, not from the
		// mapping. This lets two decompositions that yield the same coordinates hash alike.
		for (int h = 0; h < getHierarchyCount(); ++h) {
			for (int l = 0; l < getLevelDepth(h); ++l) {
				int coef = LocationUtil.hashMix(h, l);
				Object coordinate = getCoordinate(h, l);
				// Parent nulls come back as "AllMember", so only a null child coordinate reaches
				// the else branch. A null coordinate counts as a range.
				if (coordinate != null) {
					if (coordinate instanceof Collection) {
						isRange = true;
					}
					hashCode += coef * coordinate.hashCode();
				} else {
					isRange = true;
					hashCode += coef * ILocation.WILDCARD_HASHCODE;
				}
			}
		}

		this.hashCode = hashCode;
		this.isRange = isRange;
	}

	@Override
	public Object[][] arrayCopy() {
		final int numHierarchies = getHierarchyCount();
		final Object[][] copy = new Object[numHierarchies][];
		for (int i = 0; i < numHierarchies; i++) {
			copy[i] = LocationUtil.copyPath(this, i);
		}
		return copy;
	}


	@Override
	public ILocationPattern createPattern(final boolean[][] pattern) {
		return new LocationPattern(this, pattern);
	}

	@Override
	public ILocationPattern createRangeCoordPattern() {
		return new LocationPattern(this);
	}

	@Override
	public Object getCoordinate(int hierarchyIndex, int levelIndex) {
		// This location is entirely contained in one of the 2 scopes.
		// The correct scope is found in constant time with the mapping.
		int childHierIdx = this.parentToChild[hierarchyIndex + 1];
		if (childHierIdx != -1) {
			return this.childLocation.getCoordinate(childHierIdx - 1, levelIndex);
		}
		Object coord = parentScope.getCoordinate(hierarchyIndex, levelIndex);
		return null != coord ? coord : "AllMember";
	}

	@Override
	public int getHierarchyCount() {
		return parentToChild.length - 1;
	}

	@Override
	public int getLevelDepth(int hierarchyIndex) {
		// This location is entirely contained in one of the 2 scopes.
		// The correct scope is found in constant time with the mapping.
		int childHierIdx = parentToChild[hierarchyIndex + 1];
		if (childHierIdx != -1) {
			return childLocation.getLevelDepth(childHierIdx - 1);
		} else {
			return parentScope.getLevelDepth(hierarchyIndex);
		}
	}

	@Override
	public boolean isRange() {
		return isRange;
	}

	@Override
	public String toString() {
		return LocationUtil.locationToString(this);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ILocation)) {
			return false;
		}
		// The fast path compares the parts directly. When it fails, the code still falls through
		// to a coordinate-by-coordinate comparison, because different parent/child splits can
		// describe the same location.
		if (obj instanceof PartialExpandLocationWithParent) {
			final PartialExpandLocationWithParent other = (PartialExpandLocationWithParent) obj;
			if ((this.parentToChild == other.parentToChild
					|| Arrays.equals(this.parentToChild, other.parentToChild))
					&& this.parentScope.equals(other.parentScope)) {
				return this.childLocation == other.childLocation || this.childLocation.equals(other.childLocation);
			}
		}
		return LocationUtil.equals(this, (ILocation) obj);
	}

}
