package com.selsaren.pivot.cube.provider.multi;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;

import java.util.Map;

/**
 * A partial provider of a cube.
 *
 */
public interface IPartialProvider {

	/**
	 * Gives the affinity of this provider with the input aggregate location.
	 *
	 * @param location
	 * @return the affinity level with location
	 */
	int getLocationAffinity(ILocation location);

	/**
	 * Nested maps keyed by two strings, with an integer as the innermost value.
	 */
	Map<String, Map<String, Integer>> getPartialHierarchies();

	IMeasuresProvider getMeasures();

	int[] getGlobalToPartialMapping();

	/**
	 * getFilters returns the filters as a definition object. getFiltersAsSubCube returns them as
	 * subcube properties, the form the selector methods take.
	 */
	IPartialProviderDefinition.IPartialProviderFilters getFilters();

	ISubCubeProperties getFiltersAsSubCube();
}
