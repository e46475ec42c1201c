/*
 * Presents an array of locations as an ILocationList. Each position-based query reads the location
 * stored at that index and asks it directly. Both forEachLocation variants walk the indices from
 * zero upward and stop as soon as the procedure returns false.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationList;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

/**
 * 
 * {@link ILocationList} implementation backed by an array of
 * {@link ILocation locations}.
 *
 */
public class ArrayLocationList implements ILocationList {
	/** Storage */
	final ILocation[] locations;

	/**
	 * Constructor
	 * 
	 * @param locations the locations of the list
	 */
	public ArrayLocationList(ILocation[] locations) {
		// The array is kept by reference, not copied, so later writes by the caller to its slots
		// show through this list.
		this.locations = locations;
	}

	@Override
	public int getLocationCount() {
		return locations.length;
	}

	@Override
	public ILocation getLocation(int position) {
		return this.locations[position];
	}

	@Override
	public int getHierarchyCount(int position) {
		return locations[position].getHierarchyCount();
	}

	@Override
	public int getLevelDepth(int position, int hierarchyIdx) {
		return locations[position].getLevelDepth(hierarchyIdx);
	}

	@Override
	public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
		return locations[position].getCoordinate(hierarchyIdx, levelIndex);
	}

	@Override
	public void forEachLocation(IIndexProcedure procedure) {
		final ILocation[] locations = this.locations;
		final int numLocations = locations.length;

		for (int i = 0; i < numLocations; i++) {
			// A false return ends the walk early; with an empty array the procedure is never
			// called.
			if (!procedure.execute(i)) {
				break;
			}
		}
	}

	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		// Force field load into local variables
		final ILocation[] locations = this.locations;
		final int numLocations = locations.length;

		for (int i = 0; i < numLocations; i++) {
			if (!procedure.execute(locations[i], i)) {
				break;
			}
		}
	}
}
