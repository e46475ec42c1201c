package com.syvirel.biz.pivot.impl;

import com.selsaren.dic.IDictionary;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocation;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import gnu.trove.list.array.TIntArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * The {@link IPointLocationBuilder} of a scope: the coordinates the scope fixes are kept in the
 * {@link #scopePoint scope point}, and the builder sets the members of its range coordinates (its
 * wildcards and collections). The builder is reusable: the points it {@link #build() builds} keep
 * their values, while its {@link #getReader() reader} follows the builder.
 */
public class PointLocationBuilder implements IPointLocationBuilder {

	/** The mapping between coordinates and (hierarchy, level). */
	protected final IHierarchicalMapping mapping;
	/** The scope. */
	protected final ILocation scopeLocation;
	/**
	 * The dictionarized member of each coordinate fixed by the scope, {@code -1} when the scope does
	 * not express it, and {@code -r-2} for the range coordinate {@code r}.
	 */
	protected final int[] scopePoint;
	/** The mapping coordinate of each range coordinate. */
	protected final int[] rangeCoordsToMappingIndexes;
	/** The hash code of the scope without its range coordinates, as {@link Location} computes it. */
	protected final int partialHashCode;
	/** The current member of each range coordinate, {@code -1} when not set. */
	protected final int[] rangeCoordValues;
	/** The reader following the current coordinates. */
	protected final MutableSubPointLocation reader;

	/**
	 * Creates the builder of a scope over all the coordinates of the mapping.
	 *
	 * @param mapping the mapping
	 * @param scope the (cleansed) scope
	 * @throws IllegalArgumentException if a member fixed by the scope is unknown to the mapping
	 */
	public PointLocationBuilder(final IHierarchicalMapping mapping, final ILocation scope) {
		this(mapping, scope, mapping.getCoordinateCount());
	}

	private PointLocationBuilder(final IHierarchicalMapping mapping, final ILocation scope, final int coordinateCount) {
		this.mapping = mapping;
		this.scopeLocation = scope;
		this.scopePoint = new int[coordinateCount];
		final TIntArrayList ranges = new TIntArrayList();
		for (int m = 0; m < coordinateCount; m++) {
			final int h = mapping.getHierarchyIndex(m) - 1;
			final int l = mapping.getLevelIndex(m);
			if (l >= scope.getLevelDepth(h)) {
				scopePoint[m] = -1;
				continue;
			}
			final Object coordinate = scope.getCoordinate(h, l);
			if (coordinate == null || coordinate instanceof Collection<?>) {
				scopePoint[m] = -ranges.size() - 2;
				ranges.add(m);
			} else {
				final int position = mapping.getDictionaries()[m].getPosition(coordinate);
				if (position < 0) {
					throw new IllegalArgumentException("Unknown member " + coordinate + " for the level "
							+ mapping.getLevelInfo(m) + " in the scope " + scope);
				}
				scopePoint[m] = position;
			}
		}
		this.rangeCoordsToMappingIndexes = ranges.toArray();
		this.partialHashCode = partialHashCode(scope.hashCode(), scope, mapping, rangeCoordsToMappingIndexes);
		this.rangeCoordValues = new int[rangeCoordsToMappingIndexes.length];
		Arrays.fill(rangeCoordValues, -1);
		this.reader = new MutableSubPointLocation(this);
	}

	/**
	 * Creates the builder of a scope whose point is known.
	 *
	 * @param mapping the mapping
	 * @param scope the (cleansed) scope
	 * @param scopeHashCode the hash code of the scope
	 * @param point the dictionarized member of each coordinate (the range coordinates are ignored)
	 * @param rangeCoordinates the mapping coordinates that are range coordinates
	 */
	public PointLocationBuilder(
			final IHierarchicalMapping mapping,
			final ILocation scope,
			final int scopeHashCode,
			final int[] point,
			final int[] rangeCoordinates) {
		this.mapping = mapping;
		this.scopeLocation = scope;
		this.scopePoint = point.clone();
		for (int r = 0; r < rangeCoordinates.length; r++) {
			scopePoint[rangeCoordinates[r]] = -r - 2;
		}
		this.rangeCoordsToMappingIndexes = rangeCoordinates.clone();
		this.partialHashCode = partialHashCode(scopeHashCode, scope, mapping, rangeCoordinates);
		this.rangeCoordValues = new int[rangeCoordinates.length];
		Arrays.fill(rangeCoordValues, -1);
		this.reader = new MutableSubPointLocation(this);
	}

	/** A new builder of the same pattern, with its own coordinates. */
	private PointLocationBuilder(final PointLocationBuilder pattern) {
		this.mapping = pattern.mapping;
		this.scopeLocation = pattern.scopeLocation;
		this.scopePoint = pattern.scopePoint;
		this.rangeCoordsToMappingIndexes = pattern.rangeCoordsToMappingIndexes;
		this.partialHashCode = pattern.partialHashCode;
		this.rangeCoordValues = new int[rangeCoordsToMappingIndexes.length];
		Arrays.fill(rangeCoordValues, -1);
		this.reader = new MutableSubPointLocation(this);
	}

	/**
	 * Creates the builder of a cleansed location over the first coordinates of a mapping.
	 *
	 * @param cleansedLoc the cleansed location
	 * @param mapping the mapping
	 * @param coordinateCount the number of coordinates of the points
	 * @return the builder, or {@code null} if a member fixed by the location is unknown
	 */
	public static IPointLocationBuilder createBuilderFromCleansedLocation(
			final ILocation cleansedLoc,
			final IHierarchicalMapping mapping,
			final int coordinateCount) {
		try {
			return new PointLocationBuilder(mapping, cleansedLoc, coordinateCount);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * @return the hash code of a scope minus the terms of its range coordinates
	 */
	private static int partialHashCode(final int scopeHashCode, final ILocation scope,
			final IHierarchicalMapping mapping, final int[] rangeCoordinates) {
		int hash = scopeHashCode;
		for (final int m : rangeCoordinates) {
			final int h = mapping.getHierarchyIndex(m) - 1;
			final int l = mapping.getLevelIndex(m);
			final Object coordinate = scope.getCoordinate(h, l);
			hash -= LocationUtil.hashMix(h, l) * (coordinate == null ? ILocation.WILDCARD_HASHCODE : coordinate.hashCode());
		}
		return hash;
	}

	/**
	 * @return the reader following the current coordinates of this builder
	 */
	public IPointLocationReader getReader() {
		return reader;
	}

	@Override
	public ILocation getScope() {
		return scopeLocation;
	}

	@Override
	public int[] getScopePoint() {
		return scopePoint;
	}

	@Override
	public int[] getRangeCoordinates() {
		return rangeCoordsToMappingIndexes;
	}

	@Override
	public int getRangeCoordsCount() {
		return rangeCoordsToMappingIndexes.length;
	}

	@Override
	public int getHierarchy(final int coord) {
		return mapping.getHierarchyIndex(coord) - 1;
	}

	@Override
	public int getLevel(final int coord) {
		return mapping.getLevelIndex(coord);
	}

	@Override
	public int getRangeCoordIndex(final int hierarchy, final int level) {
		// The ALL level has no mapping coordinate, so it is never a range coordinate
		if (level == 0 && mapping.hierarchyHasAll(hierarchy + 1)) {
			return -1;
		}
		final int m = mapping.getCoordinate(hierarchy + 1, level);
		if (m < 0 || m >= scopePoint.length) {
			return -1;
		}
		final int value = scopePoint[m];
		return value < -1 ? -value - 2 : -1;
	}

	/**
	 * Tests the location against the scope as {@link LocationUtil#belongsToScope} does, on the
	 * levels that both express: the base location of an expansion stops above the levels expanded.
	 */
	@Override
	public boolean contains(final ILocation location) {
		if (location.getHierarchyCount() != scopeLocation.getHierarchyCount()) {
			return false;
		}
		for (int h = 0; h < scopeLocation.getHierarchyCount(); h++) {
			for (int l = 0, depth = Math.min(scopeLocation.getLevelDepth(h), location.getLevelDepth(h)); l < depth; l++) {
				if (!LocationUtil.doesCoordinateBelongToScope(scopeLocation.getCoordinate(h, l), location.getCoordinate(h, l))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Generates the point whose range coordinates hold the given members, in the order of the
	 * range coordinates.
	 */
	@Override
	public IPointLocation generate(final int[] coords) {
		return new ImmutableSubPointLocation(this, coords);
	}

	@Override
	public IPointLocationBuilder createBuilder() {
		return new PointLocationBuilder(this);
	}

	@Override
	public void setCoordinate(final int i, final Object v) throws IllegalArgumentException {
		if (!trySetCoordinate(i, v)) {
			throw new IllegalArgumentException("Unknown member " + v + " for the level "
					+ mapping.getLevelInfo(rangeCoordsToMappingIndexes[i]));
		}
	}

	@Override
	public void setCoordinate(final int hierarchyIndex, final int levelIndex, final Object coord) {
		setCoordinate(checkedRangeIndex(hierarchyIndex, levelIndex), coord);
	}

	@Override
	public boolean trySetCoordinate(final int i, final Object v) {
		final IDictionary<Object> dictionary = mapping.getDictionaries()[rangeCoordsToMappingIndexes[i]];
		final int position = dictionary.getPosition(v);
		if (position < 0) {
			return false;
		}
		setDictionarizedCoordinate(i, position);
		return true;
	}

	@Override
	public void setDictionarizedCoordinate(final int i, final int v) {
		rangeCoordValues[i] = v;
		reader.resetLocation();
	}

	@Override
	public void setDictionarizedCoordinate(final int hierarchy, final int level, final int coord) {
		setDictionarizedCoordinate(checkedRangeIndex(hierarchy, level), coord);
	}

	private int checkedRangeIndex(final int hierarchy, final int level) {
		final int r = getRangeCoordIndex(hierarchy, level);
		if (r < 0) {
			throw new IllegalArgumentException("The level (" + hierarchy + ", " + level
					+ ") is not a range coordinate of the scope " + scopeLocation);
		}
		return r;
	}

	@Override
	public Object readCoordinate(final int hierarchy, final int level) {
		return reader.getCoordinate(hierarchy, level);
	}

	@Override
	public int readDictionarizedCoordinate(final int coordIndex) {
		return reader.getDictionarizedCoordinate(coordIndex);
	}

	@Override
	public void reset() {
		Arrays.fill(rangeCoordValues, -1);
		reader.resetLocation();
	}

	@Override
	public IPointLocation build() {
		final IPointLocation point = new ImmutableSubPointLocation(this, rangeCoordValues);
		reset();
		return point;
	}

	@Override
	public IPointLocationReader buildWithoutReset() {
		return new ImmutableSubPointLocation(this, rangeCoordValues);
	}

	/**
	 * Copies the range coordinates of a reader that the scope {@link #contains(ILocation) contains}.
	 */
	@Override
	public boolean setCoordinatesFrom(final IPointLocationReader source) {
		final int[] values = LocationUtil.extractDictionarizedValues(this, source, mapping, rangeCoordsToMappingIndexes, false);
		if (values == null) {
			return false;
		}
		System.arraycopy(values, 0, rangeCoordValues, 0, rangeCoordValues.length);
		reader.resetLocation();
		return true;
	}

	@Override
	public boolean setCoordinatesFrom(final ILocation source) {
		if (!contains(source)) {
			return false;
		}
		final int[] values = new int[rangeCoordValues.length];
		for (int r = 0; r < values.length; r++) {
			final int m = rangeCoordsToMappingIndexes[r];
			final int h = mapping.getHierarchyIndex(m) - 1;
			final int l = mapping.getLevelIndex(m);
			// A level below the location is left unset, for an expansion to set it
			final Object coordinate = l < source.getLevelDepth(h) ? source.getCoordinate(h, l) : null;
			values[r] = coordinate == null || coordinate instanceof Collection<?>
					? -1
					: mapping.getDictionaries()[m].getPosition(coordinate);
			if (values[r] < 0 && coordinate != null && !(coordinate instanceof Collection<?>)) {
				return false;
			}
		}
		System.arraycopy(values, 0, rangeCoordValues, 0, values.length);
		reader.resetLocation();
		return true;
	}

	@Override
	public boolean setCoordinatesFrom(final IPointLocationList source, final int pointIndex) {
		for (int r = 0; r < rangeCoordValues.length; r++) {
			rangeCoordValues[r] = source.getDictionarizedCoordinate(pointIndex, rangeCoordsToMappingIndexes[r]);
		}
		reader.resetLocation();
		return true;
	}

	@Override
	public String toString() {
		return "PointLocationBuilder[" + scopeLocation + ", range coordinates " + Arrays.toString(rangeCoordsToMappingIndexes) + "]";
	}

}
