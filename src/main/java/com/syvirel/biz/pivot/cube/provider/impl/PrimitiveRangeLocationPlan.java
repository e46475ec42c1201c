package com.syvirel.biz.pivot.cube.provider.impl;

import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

/**
 * The {@link RangeLocationPlan} of the primitive retrievals, which read the standard coordinates
 * only: the index covers the standard coordinates, and a scope with a range on an analysis level
 * is not indexed.
 */
public class PrimitiveRangeLocationPlan extends RangeLocationPlan {

	/**
	 * @param mapping the mapping between coordinates and levels
	 * @param limit the maximum number of locations in the index
	 */
	public PrimitiveRangeLocationPlan(final IHierarchicalMapping mapping, final int limit) {
		super(mapping, limit);
	}

	@Override
	protected RangeLocationPlanBitmapIndex createBitmapIndex(final IHierarchicalMapping mapping) {
		return new RangeLocationPlanBitmapIndex(mapping.getStandardCoordinateCount());
	}

	@Override
	protected boolean ensureMappedCoordinates(final IScopeLocation scope) {
		final int standardCount = scope.getHierarchicalMapping().getStandardCoordinateCount();
		final int[] rangeCoords = scope.getRangeCoordinates();
		if (rangeCoords != null) {
			for (final int m : rangeCoords) {
				if (m >= standardCount) {
					return false;
				}
			}
		}
		return super.ensureMappedCoordinates(scope);
	}

}
