package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

/**
 * {@link IHierarchyVersion Hierarchy version} specialization for
 * {@link com.syvirel.biz.pivot.cube.hierarchy.IMember members} of type {@link IAxisMember}.
 * <p>
 * It is not advised to call this interface methods directly. Prefer use of {@link com.syvirel.biz.pivot.cube.IVersionDimension}.
 *
 */
public interface IAxisHierarchyVersion extends IHierarchyVersion, IAxisHierarchy {
}
