package com.syvirel.biz.pivot.cube.dimension;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionMeasureHierarchy;

/**
 * The measure dimension.
 * 
 *
 */
public interface IMultiVersionMeasureDimension extends IMultiVersionDimension<IMultiVersionMeasureHierarchy> {

}
