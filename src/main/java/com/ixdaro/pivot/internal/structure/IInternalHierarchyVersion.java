package com.ixdaro.pivot.internal.structure;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

/**
 * Interface for all versions (and thus bases) of a pivot hierarchy.
 *
 */
public interface IInternalHierarchyVersion extends IHierarchyVersion, IPivotVersionTreeRewriting {
}
