package com.selsaren.pivot.hierarchy;

/**
 * Pairs the added and removed hierarchy collectors of one delta.
 */
public interface IDeltaHierarchyContribution {

	IHierarchyCollector getAddedDelta();

	IHierarchyCollector getRemovedDelta();
}
