package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;

import java.io.Serializable;

/**
 * Implementation of a location pattern over an {@link ILocation}.
 * 
 *
 */
public abstract class AbstractSubLocation implements ILocation, Serializable {
	/**
	 * Changing this value prevents previously serialized instances from being deserialized.
	 */
	private static final long serialVersionUID = 2014937376234634902L;

	/**
	 * {@link ILocationPattern} instance handling the expressed and range coordinates of the location. 
	 */
	protected final ILocationPattern locationPattern;

	/**
	 * Protected constructor accessible to sub-class implementations.
	 * 
	 * @param locationPattern The coordinate pattern to use when expressing internal coordinates.
	 */
	protected AbstractSubLocation(ILocationPattern locationPattern) {
		this.locationPattern = locationPattern;
	}	
	
	@Override
	public int getHierarchyCount() {
		// The hierarchy count comes from the pattern's reference location, while the level depth
		// is asked from the pattern itself.
		return this.locationPattern.getReference().getHierarchyCount();
	}

	@Override
	public int getLevelDepth(final int hierarchyIdx) {
		return this.locationPattern.getLevelDepth(hierarchyIdx);
	}
		
	/**
	 * Gets the string representation of the location.<br/>
	 * It contains an ordered paths in the cube for each hierarchy.
	 */
	@Override
	public String toString() {
		return LocationUtil.locationToString(this);
	}
	
	@Override
	public ILocationPattern createPattern(boolean[][] pattern) {
		return new LocationPattern(this, pattern);
	}

	@Override
	public ILocationPattern createRangeCoordPattern() {
		return new LocationPattern(this);
	}

	public ILocationPattern getLocationPattern() {
		return locationPattern;
	}

}
