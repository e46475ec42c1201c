package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

/**
 * {@link IHierarchyVersion} for the measures {@link IHierarchy}
 * 
 * @see IHierarchy
 * @see IHierarchyVersion
 */
public interface IMeasureHierarchyVersion extends IHierarchyVersion, IMeasureHierarchy {

}
