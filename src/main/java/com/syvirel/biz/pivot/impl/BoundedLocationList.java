/*
 * Exposes only the first boundary locations of another ILocationList. The count and both
 * forEachLocation walks stop at boundary. The per-position accessors forward any position straight
 * to the wrapped list without checking it against boundary.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationList;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

/**
 * 
 * Utility wrapper for bounded {@link ILocation} lists
 * 
 * @see ILocationList
 * @see ILocation
 * 
 */
public class BoundedLocationList implements ILocationList {

	/** Underlying list */
	protected final ILocationList underlying;

	/** Boundary */
	protected final int boundary;

	/**
	 * Constructor
	 * 
	 * @param underlying the wrapped list
	 * @param boundary the number of locations exposed
	 */
	public BoundedLocationList(ILocationList underlying, int boundary) {
		this.underlying = underlying;
		// No check ties boundary to the wrapped list's count, so callers keep it no larger than
		// that count for the walks to stay in range.
		this.boundary = boundary;
	}

	@Override
	public int getLocationCount() {
		return boundary;
	}

	@Override
	public int getHierarchyCount(int position) {
		return underlying.getHierarchyCount(position);
	}

	@Override
	public int getLevelDepth(int position, int hierarchyIdx) {
		return underlying.getLevelDepth(position, hierarchyIdx);
	}

	@Override
	public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
		return underlying.getCoordinate(position, hierarchyIdx, levelIndex);
	}

	@Override
	public ILocation getLocation(int position) {
		return underlying.getLocation(position);
	}

	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		for (int i = 0; i < boundary; i++) {
			// Each location is fetched from the wrapped list by position; a false return stops the
			// walk.
			if (!procedure.execute(getLocation(i), i)) {
				break;
			}
		}
	}

	@Override
	public void forEachLocation(IIndexProcedure procedure) {
		for (int i = 0; i < boundary; i++) {
			if (!procedure.execute(i)) {
				return;
			}
		}
	}

}
