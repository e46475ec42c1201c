/*
 * Presents one non-range location as a point list of size one, whose only valid position is 0. The
 * constructor takes the scope's cleansed location, rejects ranges, and builds one nested
 * point-location view. That view reads every coordinate, depth and pattern from the cleansed
 * location, except dictionarized coordinates, which come straight from the scope's point array.
 * List methods answer position 0 from that view or from the cleansed location, and give -1, null
 * or 0 for any other position. Lookups return 0 only for a location that is the cleansed location
 * or equal to it, and -1 otherwise.
 */
package com.syvirel.biz.pivot.impl;

import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.index.impl.Bits;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.IPointLocation;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationPattern;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IPointListReductionFilter;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cellset.impl.PointListReductionFilterFactory;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

/**
 * Special case of an {@link IPointLocationList} consisting of a single location.
 *
 */
public class SinglePointLocationList implements IPointLocationList {

	/** The scope to use */
	protected final IScopeLocation scope;

	/** The cleansed location in the scope */
	protected final ILocation cleansedScope;

	/** Single point location */
	protected final IPointLocation pointLocation;

	/**
	 * Constructor.
	 * <p>
	 * The IScopeLocation given must be referring only to points, the range coordinates array must be
	 * zero length.<br>
	 * The cleansed location of the given scope cannot be a range location.
	 *
	 * @param scope the scope for the list
	 *
	 * @throws IllegalArgumentException if the cleansed scope is a range location
	 */
	public SinglePointLocationList(final IScopeLocation scope) {
		// The cleansed location is read and checked before the other fields are set, so a range
		// scope fails with IllegalArgumentException before the point view is built.
		this.cleansedScope = scope.getCleansedLocation();
		if (this.cleansedScope.isRange()) {
			throw new IllegalArgumentException(
					"Cannot create a SinglePointLocationList with a range location : " + scope);
		}

		this.scope = scope;
		assert this.scope.getRangeCoordinates().length == 0;

		// The view is built last because it reads scope and cleansedScope through this list, so
		// both must already be set.
		this.pointLocation = new SinglePointLocationListAsPointLocation(this);
	}

	@Override
	public boolean isCoordinateExpressed(final int mappingIdx) {
		final IHierarchicalMapping mapping = scope.getHierarchicalMapping();
		// Mapping hierarchy indexes are one higher than the cleansed location's hierarchy indexes,
		// hence the minus one. A level counts as expressed when that hierarchy's depth exceeds it:
		// a depth of 2 expresses levels 0 and 1 but not 2.
		final int h = mapping.getHierarchyIndex(mappingIdx) - 1;
		final int l = mapping.getLevelIndex(mappingIdx);
		return this.cleansedScope.getLevelDepth(h) > l;
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return scope.getHierarchicalMapping();
	}

	@Override
	public int getIndex(final ILocation location) {
		// compare first with == in case of same instance
		return cleansedScope != location && !cleansedScope.equals(location) ? -1 : 0;
	}

	@Override
	public int mapLocation(final ILocation location) {
		// compare first with == in case of same instance
		return cleansedScope != location && !cleansedScope.equals(location) ? -1 : 0;
	}

	@Override
	public long mapLocationInScope(final IPointLocationReader location, final int[] buffer) {
		// Gives position 0 when the reader is a sub-location of the cleansed scope and -1
		// otherwise, then adds the REUSABLE_INPUT flag to the result through Bits.setFlags.
		final int mappedPosition = LocationUtil.isSubLocation(cleansedScope, location) ? 0 : -1;
		return Bits.setFlags(mappedPosition, IWritableIntegerArrayDictionary.REUSABLE_INPUT);
	}

	@Override
	public int[] createMappingBuffer() {
		// no need for buffer in dictionarized
		return QfsArrays.EMPTY_INT_ARRAY;
	}

	@Override
	public Object getCoordinate(final int position, final int hierarchyIndex, final int levelIndex) {
		// A position other than 0 returns null rather than throwing.
		return position == 0 ? pointLocation.getCoordinate(hierarchyIndex, levelIndex) : null;
	}

	@Override
	public int getDictionarizedCoordinate(final int position, final int mappingIdx) {
		// A position other than 0 returns -1.
		return position == 0 ? this.pointLocation.getDictionarizedCoordinate(mappingIdx) : -1;
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public void forEachPoint(final IPointProcedure procedure) {
		// The procedure runs once, with the shared view at position 0.
		procedure.execute(this.pointLocation, 0);
	}

	@Override
	public int computeHashCode(final int position) {
		// Position 0 hashes like the cleansed location, and so like the view's own hashCode.
		// Readers that get their hash from this method therefore agree with the view.
		return position == 0 ? cleansedScope.hashCode() : 0;
	}

	@Override
	public SinglePointLocationList clone() {
		// Returns this same instance, since all of its fields are final.
		return this;
	}

	@Override
	public IScopeLocation getScope() {
		return this.scope;
	}

	@Override
	public Object[][] arrayCopy(final int position) {
		// Every position returns a copy of the cleansed location.
		return this.cleansedScope.arrayCopy();
	}

	@Override
	public IPointLocationList expandScope(final IScopeLocation expandedScope) {
		// Builds a new list over the expanded scope, so that scope goes through the same range
		// check and can throw the same exception.
		return new SinglePointLocationList(expandedScope);
	}

	@Override
	public String toString() {
		return this.cleansedScope.toString();
	}

	@Override
	public IPointListReductionFilter createReductionFilter(final IScopeLocation reducedScope) {
		return PointListReductionFilterFactory.newInstance(this, reducedScope);
	}

	/**
	 * An {@link IPointLocation} backend-ed by a {@link SinglePointLocationList}.
	 *
	 */
	protected static class SinglePointLocationListAsPointLocation implements IPointLocation {

		/** The backing list */
		protected final SinglePointLocationList singlePointList;

		/**
		 * Constructor.
		 *
		 * @param singlePointList the backing list
		 */
		public SinglePointLocationListAsPointLocation(final SinglePointLocationList singlePointList) {
			this.singlePointList = singlePointList;
		}

		@Override
		public IPointLocationPattern getPointLocationPattern() {
			return this.singlePointList.getScope().getPointLocationPattern();
		}

		@Override
		public int[] getExpressedValues() {
			// Returns null rather than an array.
			return null;
		}

		@Override
		public int getHierarchyCount() {
			return singlePointList.cleansedScope.getHierarchyCount();
		}

		@Override
		public int getLevelDepth(final int hierarchyIndex) {
			return singlePointList.cleansedScope.getLevelDepth(hierarchyIndex);
		}

		@Override
		public boolean isCoordinateExpressed(final int mappingIdx) {
			final IHierarchicalMapping mapping = this.singlePointList.getHierarchicalMapping();
			final int h = mapping.getHierarchyIndex(mappingIdx) - 1;
			final int l = mapping.getLevelIndex(mappingIdx);
			return this.singlePointList.cleansedScope.getLevelDepth(h) > l;
		}

		@Override
		public Object getCoordinate(final int hierarchyIndex, final int levelIndex) {
			return singlePointList.cleansedScope.getCoordinate(hierarchyIndex, levelIndex);
		}

		@Override
		public Object[][] arrayCopy() {
			return singlePointList.cleansedScope.arrayCopy();
		}

		@Override
		public boolean isRange() {
			return singlePointList.cleansedScope.isRange();
		}

		@Override
		public ILocationPattern createPattern(final boolean[][] pattern) {
			return singlePointList.cleansedScope.createPattern(pattern);
		}

		@Override
		public ILocationPattern createRangeCoordPattern() {
			return singlePointList.cleansedScope.createRangeCoordPattern();
		}

		@Override
		public IHierarchicalMapping getMapping() {
			return this.singlePointList.getHierarchicalMapping();
		}

		@Override
		public int getDictionarizedCoordinate(final int mappingIdx) {
			// Unlike the other accessors, this reads the scope's point array by mapping index
			// instead of going through the cleansed location.
			return this.singlePointList.scope.getPoint()[mappingIdx];
		}

		@Override
		public IPointLocation asImmutable() {
			// The view has no mutable state of its own, so it returns itself.
			return this;
		}

		@Override
		public String toString() {
			return this.singlePointList.cleansedScope.toString();
		}

		@Override
		public int hashCode() {
			// Hashes like the cleansed location, in line with equals below, which also compares
			// cleansed locations.
			return this.singlePointList.cleansedScope.hashCode();
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			} else if (obj == null) {
				return false;
			} else {
				if (obj instanceof SinglePointLocationListAsPointLocation) {
					final SinglePointLocationList other = ((SinglePointLocationListAsPointLocation) obj).singlePointList;
					// Two views are equal when their cleansed locations are the same instance or
					// equal.
					return this.singlePointList.cleansedScope == other.cleansedScope
							|| this.singlePointList.cleansedScope.equals(other.cleansedScope);
				} else if (obj instanceof ILocation) {
					// Any other location is compared through the cleansed location's equals, so
					// the result depends on how that method treats the given location.
					return this.singlePointList.cleansedScope.equals(obj);
				} else {
					return false;
				}
			}
		}
	}
}
