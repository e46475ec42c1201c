package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAggregationHierarchyCreationContext;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;

import java.util.Collections;

/**
 * Abstract class for running analysis aggregation on a single hierarchy.
 *
 * @param <ContextT> Type of the computation context
 *
 */
public abstract class ABasicAggregationProcedure<ContextT> extends AAnalysisAggregationProcedure<ContextT> {

  /** Ordinal of the single hierarchy involved in this aggregation procedure */
  protected final int hierarchyOrdinal;


	protected ABasicAggregationProcedure(
			final IAnalysisAggregationProcedureDescription description,
			final IHierarchy hierarchy, final IAggregationHierarchyCreationContext context) {
		// Create the collection of hierarchies
		super(description, Collections.singleton(hierarchy), context);

		// Cache the hierarchy ordinal
		this.hierarchyOrdinal = hierarchy.getOrdinal() - 1;
	}

	/**
	 * Get the hierarchy
	 *
	 * @return unique hierarchy
	 */
	protected IHierarchy getHierarchy() {
		// The collection is the singleton built in the constructor, so its first element is the
		// only hierarchy.
		return hierarchies.iterator().next();
	}

	/**
	 * Get the ordinal of the unique hierarchy.
	 *
	 * @return Ordinal of the unique hierarchy
	 */
	protected int getHierarchyOrdinal() {
		// Returns the shifted value, hierarchy.getOrdinal() minus one. For example, a hierarchy of
		// ordinal 3 gives 2.
		return hierarchyOrdinal;
	}

}
