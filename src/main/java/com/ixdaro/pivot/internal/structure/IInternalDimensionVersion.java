package com.ixdaro.pivot.internal.structure;

import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

/**
 * Interface for all versions (and thus bases) of a pivot dimension.
 *
 *
 * @param <V> the type of version for the hierarchies this pivot dimension contains
 */
public interface IInternalDimensionVersion<V extends IHierarchyVersion>
    extends IDimensionVersion<V>, IPivotVersionTreeRewriting {
}
