package com.selsaren.pivot.hierarchy;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;

/**
 * Measure (that is: measure hierarchy as opposed to user or base) extension to {@link IHierarchyCollector}.
 *
 */
public interface IMeasureHierarchyCollector extends IHierarchyCollector, IMeasureHierarchy {

}
