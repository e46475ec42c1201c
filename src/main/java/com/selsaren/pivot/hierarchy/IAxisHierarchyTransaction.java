package com.selsaren.pivot.hierarchy;

/**
 * Axis (that is: user hierarchy as opposed to base or measure) specialization of {@link IHierarchyTransaction}.
 *
 */
public interface IAxisHierarchyTransaction extends IHierarchyTransaction {

	/**
	 * Narrows both deltas to axis collectors, so contributeMembers is available on them.
	 */
	@Override
	IAxisHierarchyCollector getAddedDelta();
	
	@Override
	IAxisHierarchyCollector getRemovedDelta();
}
