package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

/**
 * Special {@link ILocation} which can be open, in order to place it
 * in the location structure anywhere. A builder is used to build
 * new location, beware that it should not be store as is, but only the
 * location obtained through {@link #build()} can be stored
 * 
 * The location are internatlly storing by levels.
 * 
 * */
public interface ILocationBuilder extends ILocation {
	
	/**
	 * Return the base location for this location
	 * 
	 * @return the base location
	 */
	ILocation getBaseLocation();
	
	/**
	 * Defines the coordinate associated to the given hierarchy and level
	 * 
	 * @param hInfoOrdinal the ordinal of the hierarchy for which the coordinate is set
	 * @param levelInfoOrdinal the ordinal of the level for which the coordinate is set
	 * @param coordinate  the coordinate to set 
	 * @return this builder
	 */
	ILocationBuilder setCoordinate(int hInfoOrdinal, int levelInfoOrdinal, Object coordinate);
	
	
	/**
	 * Add the missing stage to this location in order to place it on the given level.
	 * 
	 * @param levelInfo the level to jump to (The hierarchy is defined by the level)
	 * @return the location updated (expanded) elements 
	 */
	ILocationBuilder expandToLevel(ILevelInfo levelInfo);
	
	/**
	 * restrict to the given level and forget elements below
	 * @param levelInfo the level to limit the location
	 * @return the location updated (restricted) elements 
	 */
	ILocationBuilder restrictToLevel(ILevelInfo levelInfo);
	
	/**
	 * Generate the location to store the location builder
	 * will check the coherency and fail unless it respect the signature of an ILocation
	 * @return the location generated
	 */
	ILocation build();
	
	
	/**
	 * Generate the location to store the location builder.
	 * this form will clean the elements where artifical coordinates have been added
	 * i.e. consider a location defined like this: ["a", "b", ""], this location
	 * will take the latest coordinate available and ignore unknown coordinates.
	 * will check the coherency and fail unless it respect the signature of an ILocation
	 * 
	 * @param mapping the hierarchical mapping required to acheive the cleaning
	 * 
	 * @return the location generated
	 */
	ILocation buildCleansed(IHierarchicalMapping mapping);
	
}
