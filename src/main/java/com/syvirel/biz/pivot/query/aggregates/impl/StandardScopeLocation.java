package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationPattern;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.impl.PointLocationBuilder;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;

/**
 * Class acting as a decorator of any {@link ILocation} and carrying also the ingredients
 * used to retrieve aggregates efficiently from <i>standard</i> stores.
 *
 */
public class StandardScopeLocation implements ILocation {

	/** The decorated location */
	protected final ILocation location;
	
	/** The cleansed version of the location */
	protected final ILocation cleansedLoc;
	
	/** A pattern representing the cleansed location, or <code>null</code>. */
	protected final IPointLocationPattern pattern;

	/**
	 * Array telling which coordinates have been requested as range.
	 */
	protected final int[] rangeCoords;

	/** The flat standard point, or <code>null</code> if {@link #nonFlatStandardPoint} should be used. */
	protected final int[] flatStandardPoint;
	/** The non-flat standard points, only if location was not flat,
	 * or <code>null</code> if {@link #flatStandardPoint} should be used.
	 * <p>
	 * Equivalent to calling {@link IHierarchicalMapping#locationToStandardPoints(ILocation)}
	 */
	protected final int[][] nonFlatStandardPoint;

	/**
	 * Returns the given location if it already is a StandardScopeLocation, or creates one from it.
	 * <p>
	 * Creating one will cleanse the location so that the location is directly usable for retrieval in <i>standard</i> stores.
	 *
	 * @param location The given location
	 * @param mapping The hierarchical mapping
	 * @return A {@link StandardScopeLocation}, or <code>null</code> if none could be created
	 */
	public static final StandardScopeLocation asStandardScope(final ILocation location, final IHierarchicalMapping mapping) {
		// Reused as is, avoiding a second cleansing and point computation.
		if (location instanceof StandardScopeLocation) {
			return (StandardScopeLocation) location;
		} else {
			return createStandardScopeLocation(location, mapping);
		}
	}

	/**
	 * @param location The given location
	 * @param mapping The hierarchical mapping
	 * @return A new {@link StandardScopeLocation}, or <code>null</code> if none could be created
	 */
	public static final StandardScopeLocation createStandardScopeLocation(
			final ILocation location,
			final IHierarchicalMapping mapping) {
		// Cleansed with the standard flag set, so the result suits standard stores.
		final ILocation cleansedLoc = LocationUtil.cleanseLocation(location, mapping, true);
		// The range test uses the original location while the builder uses the standard coordinate
		// count. A null builder makes this return null, and asStandardScope passes that null on.
		if (location.isRange()) {
			final IPointLocationBuilder builder = PointLocationBuilder.createBuilderFromCleansedLocation(cleansedLoc, mapping, mapping.getStandardCoordinateCount());
			if (builder != null) {
				return new StandardScopeLocation(location, cleansedLoc, builder, mapping);
			} else {
				return null; // Scoped location not possible
			}
		} else {
			return new StandardScopeLocation(location, cleansedLoc, null, mapping);
		}
	}

	/**
	 * Create a standard scope location from an existing scope location
	 *
	 * @param scope the scope locationto convert
	 * @param mapping the hierarchical mapping
	 * @return a new {@link StandardScopeLocation}
	 */
	public static final StandardScopeLocation createStandardFromScopeLocation(final IScopeLocation scope, final IHierarchicalMapping mapping) {
		// The scope's cleansed location is cleansed again for standard stores.
		final ILocation cleansedLoc = LocationUtil.cleanseLocation(scope.getCleansedLocation(), mapping, true);

		final IPointLocationPattern pattern;
		// Reference equality: when cleansing returned the same instance, the scope's pattern still
		// describes it and is reused, even if null; otherwise a new pattern is built.
		if (cleansedLoc == scope.getCleansedLocation()) {
			pattern = scope.getPointLocationPattern();
		} else {
			pattern = new PointLocationBuilder(mapping, cleansedLoc);
		}

		return new StandardScopeLocation(scope.getScope(), cleansedLoc, pattern, mapping);
	}

	/**
	 * Constructor.
	 *
	 * @param location the decorated location
	 * @param cleansedLocation the cleansed locations
	 * @param pattern the pattern representing the cleansed location or <code>null</code>
	 * @param mapping the hierarchical mapping
	 */
	public StandardScopeLocation(
			final ILocation location,
			final ILocation cleansedLocation,
			final IPointLocationPattern pattern,
			final IHierarchicalMapping mapping) {
		super();
		this.location = location;
		this.cleansedLoc = cleansedLocation;
		// With a pattern, a range coordinate holding a collection means the location expands to
		// several standard points.
		if (pattern != null) {
			this.pattern = pattern;
			this.rangeCoords = pattern.getRangeCoordinates();
			boolean locationIsFlat = isFlatLocation(cleansedLocation, rangeCoords, mapping);
			if (locationIsFlat) {
				this.flatStandardPoint = mapping.locationToStandardPoint(cleansedLocation);
				this.nonFlatStandardPoint = null;
			} else {
				this.flatStandardPoint = null;
				this.nonFlatStandardPoint = mapping.locationToStandardPoints(cleansedLocation);
			}
		} else {
			// Without a pattern there is no range coordinate and a single flat point.
			this.pattern = null;
			this.rangeCoords = new int[0];
			this.flatStandardPoint = mapping.locationToStandardPoint(cleansedLocation);
			this.nonFlatStandardPoint = null;
		}
	}

	/**
	 * @return <code>false</code> if any range coordinate of the location is a collection, <code>true</code> otherwise.
	 */
	protected boolean isFlatLocation(final ILocation location, final int[] rangeCoords, final IHierarchicalMapping mapping) {
		final int numRangeCoords = rangeCoords.length;
		for (int rangeCoordIterator = 0; rangeCoordIterator < numRangeCoords; rangeCoordIterator++) {
			final int c = rangeCoords[rangeCoordIterator];
			// Mapping hierarchy indices are one above the location's: mapping hierarchy 3 reads
			// location hierarchy 2.
			final int h = mapping.getHierarchyIndex(c) - 1; // no virtual hierarchy here
			final int l = mapping.getLevelIndex(c);
			final Object coordinate = location.getCoordinate(h,l);
			// One collection coordinate is enough to make the location non-flat.
			if (coordinate instanceof Collection<?>) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return The decorated location.
	 */
	public ILocation getUnderlyingLocation() {
		return this.location;
	}

	/**
	 * @return The cleansed location.
	 */
	public ILocation getCleansedLocation() {
		return cleansedLoc;
	}

	/**
	 * @return The pattern representing the cleansed location, or <code>null</code>.
	 */
	public IPointLocationPattern getPattern() {
		return pattern;
	}

	/**
	 * @return The array telling which coordinates have been requested as range.
	 */
	public int[] getRangeCoordinates() {
		return rangeCoords;
	}


	/**
	 * @return The flat standard point, or <code>null</code> if {@link #getNonFlatStandardPoint()} should be used.
	 */
	public int[] getFlatStandardPoint() {
		return flatStandardPoint;
	}


	/**
	 * @return The non-flat standard points, or <code>null</code> if {@link #getFlatStandardPoint()} should be used.
	 */
	public int[][] getNonFlatStandardPoint() {
		return nonFlatStandardPoint;
	}

	/**
	 * The ILocation view delegates to the decorated location, not to the cleansed one.
	 */
	@Override
	public int getHierarchyCount() {
		return location.getHierarchyCount();
	}

	@Override
	public int getLevelDepth(int hierarchyIndex) {
		return location.getLevelDepth(hierarchyIndex);
	}

	@Override
	public Object getCoordinate(int hierarchyIndex, int levelIndex) {
		return location.getCoordinate(hierarchyIndex, levelIndex);
	}

	@Override
	public Object[][] arrayCopy() {
		return location.arrayCopy();
	}

	@Override
	public boolean isRange() {
		return location.isRange();
	}

	@Override
	public ILocationPattern createPattern(boolean[][] pattern) {
		return location.createPattern(pattern);
	}

	@Override
	public ILocationPattern createRangeCoordPattern() {
		return location.createRangeCoordPattern();
	}

	/**
	 * Hash and equality follow the decorated location only.
	 */
	@Override
	public int hashCode() {
		return location.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		} else if (other == this) {
			return true;
		} else {
			return location.equals(other);
		}
	}

}
