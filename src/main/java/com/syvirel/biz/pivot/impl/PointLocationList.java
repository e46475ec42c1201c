package com.syvirel.biz.pivot.impl;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IPointListReductionFilter;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cellset.impl.PointListReductionFilterFactory;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import java.util.Arrays;

/**
 * The {@link IPointLocationList} of a range scope: each point holds the dictionarized members of
 * the range coordinates of the scope (its expressed coordinates); the other coordinates are those
 * of the scope.
 */
public class PointLocationList implements IPointLocationList {

	/** The scope. */
	protected final IScopeLocation scope;
	/** The cleansed location of the scope. */
	protected final ILocation cleansedScope;
	/** The points: the members of the expressed coordinates. */
	protected final IFixedLengthIntegerArrayDictionary points;
	/** The mapping coordinates held by the points, in point order. */
	protected final int[] expressedCoordinates;
	/** The point position of each mapping coordinate, {@code -1} if not held by the points. */
	protected final int[] pointPositions;

	/**
	 * @param scope the scope
	 * @param points the points, one member per range coordinate of the scope
	 */
	public PointLocationList(final IScopeLocation scope, final IFixedLengthIntegerArrayDictionary points) {
		this.scope = scope;
		this.cleansedScope = scope.getCleansedLocation();
		this.points = points;
		this.expressedCoordinates = scope.getRangeCoordinates();
		if (points.getPointLength() != expressedCoordinates.length) {
			throw new IllegalArgumentException("Points of length " + points.getPointLength() + " for a scope with "
					+ expressedCoordinates.length + " range coordinates: " + scope);
		}
		this.pointPositions = new int[scope.getHierarchicalMapping().getCoordinateCount()];
		Arrays.fill(pointPositions, -1);
		for (int i = 0; i < expressedCoordinates.length; i++) {
			pointPositions[expressedCoordinates[i]] = i;
		}
	}

	/**
	 * @return the points
	 */
	public IFixedLengthIntegerArrayDictionary getPoints() {
		return points;
	}

	/**
	 * @return the mapping coordinates held by the points, in point order
	 */
	public int[] getExpressedCoordinates() {
		return expressedCoordinates;
	}

	@Override
	public IScopeLocation getScope() {
		return scope;
	}

	@Override
	public int size() {
		return points.size();
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return scope.getHierarchicalMapping();
	}

	@Override
	public boolean isCoordinateExpressed(final int coordIndex) {
		final IHierarchicalMapping mapping = getHierarchicalMapping();
		// The mapping numbers the hierarchies from 1
		return cleansedScope.getLevelDepth(mapping.getHierarchyIndex(coordIndex) - 1) > mapping.getLevelIndex(coordIndex);
	}

	/**
	 * Expands the scope: the points get the members of the new range coordinates from this scope.
	 */
	@Override
	public IPointLocationList expandScope(final IScopeLocation newScope) {
		final int[] newCoordinates = newScope.getRangeCoordinates();
		final IFixedLengthIntegerArrayDictionary newPoints = new IntegerArrayDictionaryWithHash(newCoordinates.length);
		final int size = size();
		for (int p = 0; p < size; p++) {
			final int[] point = new int[newCoordinates.length];
			for (int i = 0; i < point.length; i++) {
				point[i] = getDictionarizedCoordinate(p, newCoordinates[i]);
			}
			newPoints.map(point);
		}
		return new PointLocationList(newScope, newPoints);
	}

	@Override
	public int getIndex(final ILocation location) {
		final int[] point = toPoint(location);
		return point == null ? -1 : points.getPosition(point);
	}

	/**
	 * Maps a location of the scope, adding it if it is not in the list yet.
	 *
	 * @return its position, or {@code -1} if it is not in the scope
	 */
	@Override
	public int mapLocation(final ILocation location) {
		final int[] point = toPoint(location);
		return point == null ? -1 : points.map(point);
	}

	/**
	 * @return the members of the expressed coordinates of a location of the scope, or {@code null}
	 *         if it is not in the scope or one of its members is unknown
	 */
	protected int[] toPoint(final ILocation location) {
		if (!LocationUtil.belongsToScope(cleansedScope, location)) {
			return null;
		}
		final IHierarchicalMapping mapping = getHierarchicalMapping();
		final int[] point = new int[expressedCoordinates.length];
		for (int i = 0; i < point.length; i++) {
			final int m = expressedCoordinates[i];
			final Object member = location.getCoordinate(mapping.getHierarchyIndex(m) - 1, mapping.getLevelIndex(m));
			point[i] = mapping.getDictionaries()[m].getPosition(member);
			if (point[i] < 0) {
				return null;
			}
		}
		return point;
	}

	@Override
	public long mapLocationInScope(final IPointLocationReader point, final int[] mapping) {
		if (!isUnderScope(point)) {
			return -1L;
		}
		for (int i = 0; i < expressedCoordinates.length; i++) {
			mapping[i] = point.getDictionarizedCoordinate(expressedCoordinates[i]);
		}
		return points.mapWithFlags(mapping);
	}

	/**
	 * @return whether the location, cut at the depths of the scope, belongs to the scope (as
	 *         {@link LocationUtil#belongsToScope} tests it): a reduction maps deeper points
	 */
	private boolean isUnderScope(final ILocation location) {
		for (int h = 0; h < cleansedScope.getHierarchyCount(); h++) {
			if (location.getLevelDepth(h) < cleansedScope.getLevelDepth(h)) {
				return false;
			}
			for (int l = 0; l < cleansedScope.getLevelDepth(h); l++) {
				if (!LocationUtil.doesCoordinateBelongToScope(cleansedScope.getCoordinate(h, l), location.getCoordinate(h, l))) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int[] createMappingBuffer() {
		return new int[expressedCoordinates.length];
	}

	@Override
	public int getDictionarizedCoordinate(final int position, final int mappingIdx) {
		final int pointPosition = pointPositions[mappingIdx];
		return pointPosition < 0 ? scope.getPoint()[mappingIdx] : points.readCoordinate(position, pointPosition);
	}

	@Override
	public Object getCoordinate(final int position, final int hierarchyIndex, final int levelIndex) {
		final IHierarchicalMapping mapping = getHierarchicalMapping();
		// The ALL level has no mapping coordinate: its member is the one of the scope
		if (levelIndex == 0 && mapping.hierarchyHasAll(hierarchyIndex + 1)) {
			return cleansedScope.getCoordinate(hierarchyIndex, levelIndex);
		}
		final int m = mapping.getCoordinate(hierarchyIndex + 1, levelIndex);
		if (m < 0 || pointPositions[m] < 0) {
			return cleansedScope.getCoordinate(hierarchyIndex, levelIndex);
		}
		return mapping.getDictionaries()[m].read(points.readCoordinate(position, pointPositions[m]));
	}

	@Override
	public Object[][] arrayCopy(final int position) {
		final IHierarchicalMapping mapping = getHierarchicalMapping();
		final Object[][] array = cleansedScope.arrayCopy();
		for (int i = 0; i < expressedCoordinates.length; i++) {
			final int m = expressedCoordinates[i];
			array[mapping.getHierarchyIndex(m) - 1][mapping.getLevelIndex(m)] =
					mapping.getDictionaries()[m].read(points.readCoordinate(position, i));
		}
		return array;
	}

	/**
	 * The hash code of the location at a position, as any equal location computes it.
	 */
	@Override
	public int computeHashCode(final int position) {
		return new Location(arrayCopy(position)).hashCode();
	}

	@Override
	public void forEachPoint(final IPointProcedure procedure) {
		final PointLocationListReader reader = new PointLocationListReader(this);
		final int size = size();
		for (int p = 0; p < size; p++) {
			reader.setPosition(p);
			if (!procedure.execute(reader, p)) {
				return;
			}
		}
	}

	@Override
	public IPointListReductionFilter createReductionFilter(final IScopeLocation reducedScope) {
		return PointListReductionFilterFactory.newInstance(this, reducedScope);
	}

	/**
	 * @return a list of the same scope with a copy of the points
	 */
	@Override
	public PointLocationList clone() {
		return new PointLocationList(scope, points.clone());
	}

	@Override
	public String toString() {
		return "PointLocationList[" + cleansedScope + ", " + size() + " points]";
	}

}
