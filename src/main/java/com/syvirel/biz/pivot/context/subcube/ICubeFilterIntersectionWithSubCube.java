/*
 * Pairs a sub-cube properties object with the result of intersecting it.
 */
package com.syvirel.biz.pivot.context.subcube;

public interface ICubeFilterIntersectionWithSubCube {

    ISubCubeProperties intersectedWith();
    ISubCubeProperties intersectionResult();

}
