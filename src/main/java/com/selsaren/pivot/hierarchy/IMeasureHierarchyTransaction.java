package com.selsaren.pivot.hierarchy;

/**
 * Measure (that is: measure hierarchy as opposed to user or base) specialization of {@link IHierarchyTransaction}.
 *
 */
public interface IMeasureHierarchyTransaction extends IHierarchyTransaction {

	/**
	 * Narrows both deltas to measure collectors for measure hierarchies.
	 */
	@Override
	IMeasureHierarchyCollector getAddedDelta();

	@Override
	IMeasureHierarchyCollector getRemovedDelta();
}
