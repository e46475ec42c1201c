/*
 * Dimension in a sub-cube, typed by its hierarchies, that exposes the dimension it derives from.
 */
package com.syvirel.biz.pivot.context.subcube;

import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

public interface ISubCubeDimension<H extends IHierarchy> extends IDimension<H> {
    IDimension<? extends H> getBaseDimension();
}
