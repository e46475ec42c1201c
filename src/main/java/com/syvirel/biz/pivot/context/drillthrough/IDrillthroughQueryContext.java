package com.syvirel.biz.pivot.context.drillthrough;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface that gathers all information to execute a drillthrough query :
 * <ul>
 * <li>The id of the selected pivot.
 * <li>A map of dimensions. Each entry of the map is a list of levels
 * in a hierarchy of a dimension.
 * <li>A collection of locations used to filter data.
 * <li>An {@link IContext} containing any value which may be necessary for the
 * drillthrough to run.
 * <li>The measures of the user request.
 * </ul>
 */
public interface IDrillthroughQueryContext {
	/**
	 * @return The selected pivot id.
	 */
	String getPivotId();
	
	/**
	 * Map structure : [Dimension] > [Hierarchy] > List({@link ILevelInfo}).
	 * @return A map of levels which can be used to filter data.
	 */
	Map<String, Map<String, List<ILevelInfo>>> getDimensions();

	/**
	 * List of final location used to filter data.
	 * @return The selected locations from the pivot.
	 */
	Collection<ILocation> getLocations();
	
	/**
	 * @return A context containing any value necessary for the query to run.
	 */
	IContext getContext();
	
	/**
	 * 
	 * @return the measures of the user request
	 */
	Collection<String> getMeasures();
}
