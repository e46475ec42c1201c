package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationPattern;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.impl.PointLocationBuilder;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

/**
 * Default implementation of {@link IScopeLocation}
 *
 */
public class ScopeLocation implements IScopeLocation {

    /** A ScopeLocation that corresponds to nothing */
    public static final ScopeLocation NULL = new ScopeLocation(null, null, null, null);

    /**
     * May be null, as in NULL or the four-argument constructor; createBuilder hands it unchanged
     * to PointLocationBuilder.
     */
    protected final IHierarchicalMapping mapping;

    /** The original location */
    protected final ILocation location;

    /** The cleansed location */
    protected final ILocation cleansedLoc;

    /**
     * The point corresponding to the location (or its cleansed version).
     * <p>
     * Can be <code>null</code> if not known/recorded.
     */
    protected final int[] point;

    /**
     * A builder for the location of interest (original or cleansed).
     * <p>
     * Can be <code>null</code> if not known.
     */
    protected final IPointLocationBuilder builder;

    /**
     * The ordered list of range coordinates of the location indexed with the point.
     * <p>
     * Can be <code>null</code> if not known, in which case {@link #point} and {@link #builder} should also be
     * <code>null</code>.
     */
    protected final int[] rangeCoordinates;

    /**
     * Create a ScopeLocation for a given location.
     * <p>
     * If <code>location</code> is a range, this constructor will cleanse it for the job to be done.
     *
     * @param location
     *            The location
     * @param mapping
     *            The mapping
     */
    public ScopeLocation(ILocation location, IHierarchicalMapping mapping) {
        // Cleansing runs before delegating, so the point and builder are derived from the cleansed
        // form; false selects the non-standard cleansing, where StandardScopeLocation passes true.
        this(location, LocationUtil.cleanseLocation(location, mapping, false), mapping);
    }

    /**
     * Create a ScopeLocation for a given location and a precomputed builder.
     *
     * @param location
     *            The location
     * @param cleansedLoc
     *            The cleansed version
     * @param mapping
     *            The mapping (may be <code>null</code>)
     * @param builder
     *            The builder
     */
    public ScopeLocation(ILocation location, ILocation cleansedLoc, IHierarchicalMapping mapping, IPointLocationBuilder builder) {
        super();
        this.mapping = mapping;
        this.location = location;
        this.cleansedLoc = cleansedLoc;
        this.builder = builder;
        // Point and range coordinates are taken from the builder so the three stay consistent;
        // without a builder both stay null, and createBuilder then returns null.
        if (this.builder != null) {
            point = this.builder.getScopePoint();
            rangeCoordinates = this.builder.getRangeCoordinates();
        } else {
            point = null;
            rangeCoordinates = null;
        }
    }

    /**
     * Create a ScopeLocation for a given location and its cleansed version
     *
     * @param location
     *            The location
     * @param cleansedLoc
     *            The cleansed version
     * @param mapping
     *            The mapping
     */
    public ScopeLocation(ILocation location, ILocation cleansedLoc, IHierarchicalMapping mapping) {
        super();
        this.mapping = mapping;
        this.location = location;
        this.cleansedLoc = cleansedLoc;

        // This constructor dereferences cleansedLoc and mapping, so neither may be null here,
        // unlike the four-argument one. Ranges need a builder over the full coordinate count; a
        // null builder leaves point and rangeCoordinates null.
        if (cleansedLoc.isRange()) {
            builder = PointLocationBuilder.createBuilderFromCleansedLocation(cleansedLoc, mapping, mapping.getCoordinateCount());
            if (builder != null) {
                point = builder.getScopePoint();
                rangeCoordinates = builder.getRangeCoordinates();
            } else {
                point = null;
                rangeCoordinates = null;
            }
        } else {
            // A non-range location maps to a single point; the empty, non-null array marks "known,
            // no range coordinate", so createBuilder can still build from the point.
            point = mapping.locationToPoint(cleansedLoc);
            builder = null;
            rangeCoordinates = new int[0];
        }
    }

    @Override
    public ILocation getScope() {
        return location;
    }

    @Override
    public ILocation getCleansedLocation() {
        return cleansedLoc;
    }

    @Override
    public int[] getPoint() {
        return point;
    }

    @Override
    public IPointLocationPattern getPointLocationPattern() {
        return builder;
    }

    @Override
    public IPointLocationBuilder createBuilder() {
        // A fresh builder is copied from the existing one when present, else built from the point;
        // with neither, as for NULL, the result is null.
        if (builder != null) {
            return builder.createBuilder();
        } else if (point != null) {
            return new PointLocationBuilder(mapping, cleansedLoc, cleansedLoc.hashCode(), point, rangeCoordinates);
        }
        return null;
    }

    @Override
    public int[] getRangeCoordinates() {
        return rangeCoordinates;
    }

    @Override
    public int getRangeCoordIndex(int mappingIdx) {
        // Range coordinates are encoded in the point as -(index + 2): -2 gives index 0, -5 gives
        // index 3; any value of 0 or more gives -1.
        final int val = point[mappingIdx];
        return val < 0 ? -val - 2 : -1;
    }

    @Override
    public IHierarchicalMapping getHierarchicalMapping() {
        return mapping;
    }

    /**
     * The ILocation view delegates to the original scope, not to the cleansed location.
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
     * Hash and equality follow the original location alone; cleansed location, point and builder
     * play no part.
     */
    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return location.equals(other);
    }

    @Override
    public String toString() {
        return LocationUtil.locationToString(location);
    }

    /**
     * @param location
     *            The argument
     * @param mapping
     *            The mapping
     *
     * @return a {@link IScopeLocation} for the given argument
     */
    public static final IScopeLocation asScopeLocation(ILocation location, IHierarchicalMapping mapping) {
        // An existing scope is returned as is, so it is not cleansed a second time.
        return location instanceof IScopeLocation ? (IScopeLocation) location : new ScopeLocation(location, mapping);
    }

    /**
     * @param location
     *            The argument
     * @return the underlying ILocation if the given location is an {@link IScopeLocation}, or itself otherwise.
     */
    public static final ILocation removeScope(ILocation location) {
        // Inverse of asScopeLocation: yields the original, uncleansed location.
        return location instanceof IScopeLocation ? ((IScopeLocation) location).getScope() : location;
    }
}
