/*
 * Carries the pivot version that is current when an aggregation hierarchy is created and hands it
 * back through getActivePivot.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAggregationHierarchyCreationContext;

public class AggregationHierarchyCreationContext implements IAggregationHierarchyCreationContext {

	/**
	 * current pivot version when the aggregation hierarchy is created
	 */
	protected final IActivePivotVersion pivot;

	/**
	 * Stores the given version unchanged; getActivePivot returns this same reference.
	 */
	public AggregationHierarchyCreationContext(final IActivePivotVersion pivot) {
		super();
		this.pivot = pivot;
	}

	/** {@inheritDoc} */
	@Override
	public IActivePivotVersion getActivePivot() {
		return pivot;
	}

}
