/*
 * Wraps one location as a location list of size one. Each accessor that takes a position ignores
 * it and reads the wrapped location. Both iteration methods call the procedure once, with index 0.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationList;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

public class SingletonLocationList implements ILocationList {

	final ILocation location;
	
	public SingletonLocationList(ILocation location) {
		this.location = location;
	}
	
	@Override
	public int getLocationCount() {
		return 1;
	}

	@Override
	public ILocation getLocation(int position) {
		// Any position, including a negative one or one past the end, returns the same location.
		return location;
	}

	@Override
	public int getHierarchyCount(int position) {
		return location.getHierarchyCount();
	}

	@Override
	public int getLevelDepth(int position, int hierarchyIdx) {
		return location.getLevelDepth(hierarchyIdx);
	}

	@Override
	public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
		return location.getCoordinate(hierarchyIdx, levelIndex);
	}

	@Override
	public void forEachLocation(IIndexProcedure procedure) {
		procedure.execute(0);
	}

	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		procedure.execute(location, 0);
	}

}
