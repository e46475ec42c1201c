package com.syvirel.biz.pivot.impl;

import com.selsaren.trove.impl.QIntIntHashMap;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;

import gnu.trove.map.TIntIntMap;

import java.util.Arrays;
import java.util.Collection;

/**
 * An {@link ILocation} with upper bounds on levels.
 * <p>
 * That is, the coordinate at position (or idx) N of a hierarchy is equal to the coordinate at
 * position N of the original location of the upper bounds of the hierarchy id greater than N.
 * <p>
 * In other words, a restricted location can be though of the prolongation of its shortest upper
 * bound, this upper bound being the deepest coordinate on
 */
public class RestrictedLocation implements ILocation {

	/** Original location */
	protected final ILocation originalLocation;

	/**
	 * Map of restricted hierarchies. For each entry, the key is a hierarchy idx and the value is the
	 * upper bound of the corresponding hierarchy. Only hierarchies whose upper bound is strictly
	 * lesser than hierarchy depth must be in this map.
	 */
	protected final TIntIntMap restrictedHierarchies;

	/** Cache for the hashCode */
	protected final int hashCode;

	/** Indicates if the location is a range */
	protected final boolean isRange;

	/**
	 * Constructor.
	 *
	 * @param originalLocation
	 * @param restrictedHierarchies
	 */
	public RestrictedLocation(
			final ILocation originalLocation,
			final TIntIntMap restrictedHierarchies) {
		if (restrictedHierarchies == null) {
			throw new NullPointerException("modifiedHierarchies cannot be null.");
		}

		this.originalLocation = originalLocation;
		// Depths are never negative, so a negative no-entry value keeps get() from mistaking an
		// absent hierarchy for a real bound such as 0.
		this.restrictedHierarchies = ensureNoEntryValue(restrictedHierarchies);

		final boolean[] restrictedIsRange = new boolean[] { false };
		final int[] restrictedHashCode = new int[] { 0 };
		// Removes each truncated level's term from the original hashcode. The term is hashMix(h,
		// l) times the coordinate hash, with a fixed constant for null. With depth 3 and bound 1,
		// levels 1 and 2 are subtracted. When the bound is at least the depth, the loop does not
		// run.
		this.restrictedHierarchies.forEachEntry((final int hierarchyIndex, final int restrictedDepth) -> {
			final int maxDepth = originalLocation.getLevelDepth(hierarchyIndex);
			for (int l = restrictedDepth; l < maxDepth; l++) {
				final Object coordinate = originalLocation.getCoordinate(hierarchyIndex, l);
				final int coef = LocationUtil.hashMix(hierarchyIndex, l);
				if (coordinate != null) {
					// A dropped level held a range, so the original isRange() may come only from
					// levels that are no longer visible.
					if (coordinate instanceof Collection) {
						restrictedIsRange[0] = true;
					}
					restrictedHashCode[0] += (coef * coordinate.hashCode());
				} else {
					restrictedIsRange[0] = true;
					restrictedHashCode[0] += (coef * ILocation.WILDCARD_HASHCODE);
				}
			}
			return true;
		});
		this.hashCode = originalLocation.hashCode() - restrictedHashCode[0];

		// The remaining levels are rescanned only when a truncated level was a range. Otherwise no
		// range was removed and the original flag still holds.
		if (restrictedIsRange[0]) {
			boolean hasRange = false;
			final int numHierarchies = originalLocation.getHierarchyCount();
			for (int h = 0; h < numHierarchies; h++) {
				// restrictedHierarchies is already assigned, so this sees the restricted depth and
				// scans only the kept levels.
				final int depth = getLevelDepth(h);
				for (int l = 0; l < depth; l++) {
					final Object coordinate = originalLocation.getCoordinate(h, l);
					if (coordinate == null || coordinate instanceof Collection) {
						hasRange = true;
						// The final field must be assigned before the early return.
						this.isRange = hasRange;
						return;
					}
				}
			}
			this.isRange = hasRange;
		} else {
			this.isRange = originalLocation.isRange();
		}
	}

	/**
	 * Ensures the {@link TIntIntMap#getNoEntryValue() no-entry value} of the map is negative,
	 * copying the map into a new one otherwise.
	 *
	 * @param restrictionsMap
	 */
	protected TIntIntMap ensureNoEntryValue(final TIntIntMap restrictionsMap) {
		if (restrictionsMap.getNoEntryValue() < 0) {
			return restrictionsMap;
		}
		final TIntIntMap result = new QIntIntHashMap(restrictionsMap.size());
		result.putAll(restrictionsMap);
		return result;
	}

	@Override
	public int getHierarchyCount() {
		return originalLocation.getHierarchyCount();
	}

	@Override
	public int getLevelDepth(final int hierarchyIdx) {
		final int restrictedDepth = restrictedHierarchies.get(hierarchyIdx);
		if (restrictedDepth != restrictedHierarchies.getNoEntryValue()) {
			// A bound deeper than the original path leaves the hierarchy unchanged.
			return Math.min(restrictedDepth, originalLocation.getLevelDepth(hierarchyIdx));
		}
		return originalLocation.getLevelDepth(hierarchyIdx);
	}

	@Override
	public Object getCoordinate(final int hierarchyIdx, final int levelIndex) {
		assert levelIndex < getLevelDepth(hierarchyIdx);
		return originalLocation.getCoordinate(hierarchyIdx, levelIndex);
	}

	@Override
	public Object[][] arrayCopy() {
		final Object[][] copy = originalLocation.arrayCopy();
		this.restrictedHierarchies.forEachEntry((final int hierarchyIndex, final int maxDepth) -> {
			final Object[] path = copy[hierarchyIndex];
			// Only paths longer than the bound are cut. Shorter paths stay as they are.
			if (path.length > maxDepth) {
				copy[hierarchyIndex] = Arrays.copyOf(path, maxDepth);
			}
			return true;
		});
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
	public boolean isRange() {
		return isRange;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof ILocation) {
			// Compares by content, so this can equal another ILocation implementation with the
			// same coordinates.
			return LocationUtil.equals(this, (ILocation) obj);
		}
		return false;
	}

	@Override
	public String toString() {
		return LocationUtil.locationToString(this);
	}
}
