package com.syvirel.biz.pivot.cube.dimension.measure.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.impl.ADimension;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;

import java.util.List;

/**
 * Measure dimension is a special kind of dimension whose default hierarchy is its first hierarchy.
 *
 *
 * @see IDimension
 * @see IDimensionInfo
 *
 */
public class MeasureDimension extends ADimension<IMeasureHierarchy> {
	private static final long serialVersionUID = 1L;

	public MeasureDimension(final List<IMeasureHierarchy> hierarchies, final IDimensionInfo dimensionInfo) {
		// The first hierarchy becomes the default one, so the list must not be empty: get(0)
		// throws IndexOutOfBoundsException on an empty list.
		super(hierarchies, dimensionInfo, hierarchies.get(0));
	}

}
