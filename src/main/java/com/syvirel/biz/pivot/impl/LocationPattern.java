package com.syvirel.biz.pivot.impl;

import com.selsaren.dic.IDictionary;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationList;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.PointLocation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Default {@link ILocationPattern}: a reference location and the positions (hierarchy, level) of
 * the coordinates that vary, in hierarchy then level order. The coordinates outside the pattern are
 * those of the reference.
 */
public class LocationPattern implements ILocationPattern {

	private static final long serialVersionUID = 1L;

	/** The reference location. */
	protected final ILocation reference;
	/** The hierarchy of each position. */
	protected final int[] hierarchies;
	/** The level of each position. */
	protected final int[] levels;
	/** The position of each (hierarchy, level), {@code -1} outside the pattern. */
	protected final int[][] patternIndexes;
	/** Whether all the range coordinates of the reference are positions of the pattern. */
	protected final boolean coversAllRangeCoords;
	/** The hash code. */
	protected final int hashCode;

	/**
	 * Creates the pattern of the range coordinates (wildcards and collections) of a location.
	 *
	 * @param reference the reference location
	 */
	public LocationPattern(final ILocation reference) {
		this(reference, rangeCoordinatesMask(reference));
	}

	/**
	 * Creates the pattern of the given positions of a location.
	 *
	 * @param reference the reference location
	 * @param pattern for each hierarchy and level of the reference, whether it is a position of the
	 *        pattern; positions beyond the depth of a hierarchy are ignored
	 */
	public LocationPattern(final ILocation reference, final boolean[][] pattern) {
		this.reference = reference;
		final int hierarchyCount = reference.getHierarchyCount();
		this.patternIndexes = new int[hierarchyCount][];
		final List<int[]> positions = new ArrayList<>();
		boolean coversAll = true;
		int hash = 17;
		for (int h = 0; h < hierarchyCount; h++) {
			final int depth = reference.getLevelDepth(h);
			patternIndexes[h] = new int[depth];
			for (int l = 0; l < depth; l++) {
				final boolean inPattern = pattern != null && h < pattern.length && pattern[h] != null
						&& l < pattern[h].length && pattern[h][l];
				if (inPattern) {
					patternIndexes[h][l] = positions.size();
					positions.add(new int[] { h, l });
					hash = 31 * hash + LocationUtil.hashMix(h, l);
				} else {
					patternIndexes[h][l] = -1;
					final Object coordinate = reference.getCoordinate(h, l);
					if (coordinate == null || coordinate instanceof Collection<?>) {
						coversAll = false;
					}
					hash = 31 * hash + Objects.hashCode(coordinate);
				}
			}
		}
		this.hierarchies = positions.stream().mapToInt(p -> p[0]).toArray();
		this.levels = positions.stream().mapToInt(p -> p[1]).toArray();
		this.coversAllRangeCoords = coversAll;
		this.hashCode = hash;
	}

	private static boolean[][] rangeCoordinatesMask(final ILocation location) {
		final boolean[][] mask = new boolean[location.getHierarchyCount()][];
		for (int h = 0; h < mask.length; h++) {
			mask[h] = new boolean[location.getLevelDepth(h)];
			for (int l = 0; l < mask[h].length; l++) {
				final Object coordinate = location.getCoordinate(h, l);
				mask[h][l] = coordinate == null || coordinate instanceof Collection<?>;
			}
		}
		return mask;
	}

	@Override
	public ILocation getReference() {
		return reference;
	}

	@Override
	public int getPatternCount() {
		return hierarchies.length;
	}

	@Override
	public int getHierarchyCount() {
		return reference.getHierarchyCount();
	}

	@Override
	public int getHierarchy(final int i) {
		return hierarchies[i];
	}

	@Override
	public int getLevel(final int i) {
		return levels[i];
	}

	@Override
	public int getPatternIndex(final int hierarchy, final int level) {
		return level < patternIndexes[hierarchy].length ? patternIndexes[hierarchy][level] : -1;
	}

	@Override
	public int getLevelDepth(final int hierarchy) {
		return reference.getLevelDepth(hierarchy);
	}

	@Override
	public boolean coversAllRangeCoords() {
		return coversAllRangeCoords;
	}

	@Override
	public Object[][] arrayCopy() {
		return reference.arrayCopy();
	}

	@Override
	public Object[] extractValues(final ILocation location) {
		final Object[] values = new Object[getPatternCount()];
		extractValues(location, values);
		return values;
	}

	@Override
	public void extractValues(final ILocation location, final Object[] buffer) {
		for (int i = 0; i < hierarchies.length; i++) {
			buffer[i] = location.getCoordinate(hierarchies[i], levels[i]);
		}
	}

	@Override
	public void extractValues(final ILocationList locationList, final int locationIndex, final Object[] values) {
		for (int i = 0; i < hierarchies.length; i++) {
			values[i] = locationList.getCoordinate(locationIndex, hierarchies[i], levels[i]);
		}
	}

	@Override
	public ILocation generate(final Object[] values) {
		return new SubLocation(this, values);
	}

	@Override
	public ILocation generate(final ILocationList locationList, final int locationIndex) {
		final Object[] values = new Object[getPatternCount()];
		extractValues(locationList, locationIndex, values);
		return generate(values);
	}

	/**
	 * Generates the location whose positions hold the members of a point.
	 *
	 * @param locationMapping the mapping of the point
	 * @param coordinates the point: the dictionarized member of each coordinate of the mapping
	 */
	@Override
	public ILocation generate(final IHierarchicalMapping locationMapping, final int[] coordinates) {
		final int[] partialPoint = new int[getPatternCount()];
		for (int i = 0; i < hierarchies.length; i++) {
			// The mapping numbers the hierarchies from 1
			partialPoint[i] = coordinates[locationMapping.getCoordinate(hierarchies[i] + 1, levels[i])];
		}
		return new PointLocation(locationMapping, this, partialPoint);
	}

	/**
	 * Intersects the reference with a location of the same shape: the positions of the pattern get
	 * the members both accept.
	 *
	 * @return the intersection, or {@code null} if it is empty or the location has another shape
	 */
	@Override
	public ILocation intersect(final ILocation location) {
		if (!sameShapeAndFixedCoordinates(location)) {
			return null;
		}
		final Object[] values = new Object[getPatternCount()];
		for (int i = 0; i < values.length; i++) {
			final Object mine = reference.getCoordinate(hierarchies[i], levels[i]);
			final Object other = location.getCoordinate(hierarchies[i], levels[i]);
			final Object both = intersectCoordinates(mine, other);
			if (both == NO_INTERSECTION) {
				return null;
			}
			values[i] = both;
		}
		return generate(values);
	}

	@Override
	public boolean contains(final ILocation location) {
		if (!sameShapeAndFixedCoordinates(location)) {
			return false;
		}
		for (int i = 0; i < hierarchies.length; i++) {
			final Object mine = reference.getCoordinate(hierarchies[i], levels[i]);
			final Object other = location.getCoordinate(hierarchies[i], levels[i]);
			if (!containsCoordinate(mine, other)) {
				return false;
			}
		}
		return true;
	}

	/** Marks an empty intersection of two coordinates. */
	private static final Object NO_INTERSECTION = new Object();

	private static Object intersectCoordinates(final Object mine, final Object other) {
		if (mine == null) {
			return other;
		}
		if (other == null) {
			return mine;
		}
		if (mine instanceof Collection<?> && other instanceof Collection<?>) {
			final List<Object> common = new ArrayList<>((Collection<?>) mine);
			common.retainAll((Collection<?>) other);
			return common.isEmpty() ? NO_INTERSECTION : common;
		}
		if (mine instanceof Collection<?>) {
			return ((Collection<?>) mine).contains(other) ? other : NO_INTERSECTION;
		}
		if (other instanceof Collection<?>) {
			return ((Collection<?>) other).contains(mine) ? mine : NO_INTERSECTION;
		}
		return mine.equals(other) ? mine : NO_INTERSECTION;
	}

	private static boolean containsCoordinate(final Object mine, final Object other) {
		if (mine == null) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (mine instanceof Collection<?>) {
			return other instanceof Collection<?>
					? ((Collection<?>) mine).containsAll((Collection<?>) other)
					: ((Collection<?>) mine).contains(other);
		}
		return mine.equals(other);
	}

	private boolean sameShapeAndFixedCoordinates(final ILocation location) {
		if (location.getHierarchyCount() != reference.getHierarchyCount()) {
			return false;
		}
		for (int h = 0; h < patternIndexes.length; h++) {
			if (location.getLevelDepth(h) != patternIndexes[h].length) {
				return false;
			}
			for (int l = 0; l < patternIndexes[h].length; l++) {
				if (patternIndexes[h][l] < 0
						&& !Objects.equals(reference.getCoordinate(h, l), location.getCoordinate(h, l))) {
					return false;
				}
			}
		}
		return true;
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
		if (!(obj instanceof LocationPattern)) {
			return false;
		}
		final LocationPattern other = (LocationPattern) obj;
		return hashCode == other.hashCode
				&& Arrays.deepEquals(patternIndexes, other.patternIndexes)
				&& sameShapeAndFixedCoordinates(other.reference);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("LocationPattern[").append(LocationUtil.locationToString(reference)).append(", positions=");
		for (int i = 0; i < hierarchies.length; i++) {
			sb.append(i == 0 ? "" : ",").append('(').append(hierarchies[i]).append(',').append(levels[i]).append(')');
		}
		return sb.append(']').toString();
	}

}
