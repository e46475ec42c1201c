package com.syvirel.biz.pivot.cellset.impl;

import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IPointListReductionFilter;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Creates the {@link IPointListReductionFilter filters} keeping, among the points of a list, those
 * that belong to a reduced scope.
 */
public final class PointListReductionFilterFactory {

	private PointListReductionFilterFactory() {
	}

	/**
	 * Creates the filter of the points of a list that belong to a reduced scope: on each
	 * coordinate that both the list and the reduced scope express, at a single value or at a list
	 * of members (a range coordinate of the scope), the point must hold that value or one of
	 * those members.
	 *
	 * @param list the point list
	 * @param reducedScope the reduced scope
	 * @return the filter, {@link AcceptFilter#INSTANCE} when the scope constrains no coordinate
	 */
	public static IPointListReductionFilter newInstance(final IPointLocationList list, final IScopeLocation reducedScope) {
		final int[] scopePoint = reducedScope.getPoint();
		final IHierarchicalMapping mapping = list.getHierarchicalMapping();
		final TIntArrayList coords = new TIntArrayList();
		final List<TIntSet> values = new ArrayList<>();
		for (int i = 0; i < scopePoint.length; i++) {
			if (scopePoint[i] >= 0 && list.isCoordinateExpressed(i)) {
				coords.add(i);
				values.add(new TIntHashSet(new int[] { scopePoint[i] }));
			} else if (scopePoint[i] < -1 && list.isCoordinateExpressed(i)) {
				final Object members = reducedScope.getCleansedLocation().getCoordinate(mapping.getHierarchyIndex(i) - 1, mapping.getLevelIndex(i));
				if (members instanceof Collection<?>) {
					coords.add(i);
					values.add(new TIntHashSet(((Collection<?>) members).stream().mapToInt(mapping.getDictionaries()[i]::getPosition).toArray()));
				}
			}
		}
		if (coords.isEmpty()) {
			return AcceptFilter.INSTANCE;
		}
		return new CoordinatesFilter(coords.toArray(), values.toArray(new TIntSet[0]));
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
	 * The filter of the points holding one of given values on given coordinates.
	 */
	protected static final class CoordinatesFilter implements IPointListReductionFilter {

		/** The constrained coordinates. */
		private final int[] coords;
		/** The values allowed on each constrained coordinate. */
		private final TIntSet[] values;

		CoordinatesFilter(final int[] coords, final TIntSet[] values) {
			this.coords = coords;
			this.values = values;
		}

		@Override
		public boolean test(final IPointLocationReader location) {
			for (int i = 0; i < coords.length; i++) {
				if (!values[i].contains(location.getDictionarizedCoordinate(coords[i]))) {
					return false;
				}
			}
			return true;
		}

	}

}
