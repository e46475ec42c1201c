package com.syvirel.biz.pivot.cube.dimension;

import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisHierarchy;

/**
 * The AXIS dimension.
 * 
 */
public interface IMultiVersionAxisDimension extends IMultiVersionDimension<IMultiVersionAxisHierarchy> {

}
