/*
 * Pairs a subcube with the result of intersecting a filter with it; CubeFilter keeps one such pair
 * and reuses the result only when the same subcube instance, compared by identity, is passed
 * again.
 */
package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.context.subcube.ICubeFilterIntersectionWithSubCube;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;

public class CubeFilterIntersection implements ICubeFilterIntersectionWithSubCube {

	protected ISubCubeProperties intersectedSubcubeProperties;
	protected ISubCubeProperties intersectedResult;
	
	/**
	 * Both references are stored as given, so later changes to either subcube show through.
	 */
	public CubeFilterIntersection(ISubCubeProperties intersectedSubCubeProperties, ISubCubeProperties intersectedResult) {
	    this.intersectedSubcubeProperties = intersectedSubCubeProperties;
	    this.intersectedResult = intersectedResult;
	}

	@Override
	public ISubCubeProperties intersectedWith() {
		return this.intersectedSubcubeProperties;
	}

	@Override
	public ISubCubeProperties intersectionResult() {
		return this.intersectedResult;
	}

}
