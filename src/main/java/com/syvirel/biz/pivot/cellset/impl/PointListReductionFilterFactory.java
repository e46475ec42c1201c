package com.syvirel.biz.pivot.cellset.impl;

import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IPointListReductionFilter;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import gnu.trove.list.array.TIntArrayList;

/**
 * Creates the {@link IPointListReductionFilter filters} keeping, among the points of a list, those
 * that belong to a reduced scope.
 */
public final class PointListReductionFilterFactory {

	private PointListReductionFilterFactory() {
	}

	/**
	 * Creates the filter of the points of a list that belong to a reduced scope: on each
	 * coordinate that both the list and the reduced scope express at a single value, the point
	 * must hold that value.
	 *
	 * @param list the point list
	 * @param reducedScope the reduced scope
	 * @return the filter, {@link AcceptFilter#INSTANCE} when the scope constrains no coordinate
	 */
	public static IPointListReductionFilter newInstance(final IPointLocationList list, final IScopeLocation reducedScope) {
		final int[] scopePoint = reducedScope.getPoint();
		final TIntArrayList coords = new TIntArrayList();
		final TIntArrayList values = new TIntArrayList();
		for (int i = 0; i < scopePoint.length; i++) {
			if (scopePoint[i] >= 0 && list.isCoordinateExpressed(i)) {
				coords.add(i);
				values.add(scopePoint[i]);
			}
		}
		if (coords.isEmpty()) {
			return AcceptFilter.INSTANCE;
		}
		return new CoordinatesFilter(coords.toArray(), values.toArray());
	}

	/**
	 * The filter accepting every point.
	 */
	public static final class AcceptFilter implements IPointListReductionFilter {

		/** The instance. */
		public static final AcceptFilter INSTANCE = new AcceptFilter();

		private AcceptFilter() {
		}

		@Override
		public boolean test(final IPointLocationReader location) {
			return true;
		}

	}

	/**
	 * The filter of the points holding given values on given coordinates.
	 */
	protected static final class CoordinatesFilter implements IPointListReductionFilter {

		/** The constrained coordinates. */
		private final int[] coords;
		/** The value of each constrained coordinate. */
		private final int[] values;

		CoordinatesFilter(final int[] coords, final int[] values) {
			this.coords = coords;
			this.values = values;
		}

		@Override
		public boolean test(final IPointLocationReader location) {
			for (int i = 0; i < coords.length; i++) {
				if (location.getDictionarizedCoordinate(coords[i]) != values[i]) {
					return false;
				}
			}
			return true;
		}

	}

}
