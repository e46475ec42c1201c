/*
 * Hierarchy in a sub-cube that exposes the hierarchy it derives from.
 */
package com.syvirel.biz.pivot.context.subcube;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

public interface ISubCubeHierarchy extends IHierarchy {
    IHierarchy getBaseHierarchy();
}
