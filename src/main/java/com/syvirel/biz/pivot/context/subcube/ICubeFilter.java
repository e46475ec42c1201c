/*
 * Cube filter kept as a transient context value that can be intersected with other filters,
 * reopened for editing through a builder, and asked which axis members of a hierarchy it admits.
 * It also answers whether it denies everything or grants a given measure. It holds a cache of its
 * intersections with sub-cube properties.
 */
package com.syvirel.biz.pivot.context.subcube;

import com.syvirel.biz.pivot.IIntersectable;
import com.syvirel.biz.pivot.context.ITransientContextValue;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;

import java.util.List;

public interface ICubeFilter extends ITransientContextValue, IIntersectable<ICubeFilter> {

    ICubeFilterBuilder edit();

    List<? extends IAxisMember> retrieveMembers(IAxisHierarchy hierarchy, int i);

    List<? extends IAxisMember> retrieveMembers(IAxisHierarchy hierarchy, Object[] memberPath);

    List<? extends IAxisMember> retrieveMembers(IAxisHierarchy hierarchy, String[] memberPath);

    boolean deniesAll();

    boolean isMeasureGranted(String measureName);

    /**
     * Read side of the cache that setCachedIntersection fills, looked up by the other properties
     * object.
     */
    ISubCubeProperties getCachedIntersectionFor(ISubCubeProperties other);

    void setCachedIntersection(ISubCubeProperties other, ISubCubeProperties intersection);

}
