/*
 * Context value for the part of the cube a context may reach. It reports whether access is
 * granted, which hierarchies are restricted, which member paths and measures are granted, and
 * whether a location passes for given hierarchies. It can be intersected and cloned, and static
 * helpers read it from or store it in a context under its own class key.
 */
package com.syvirel.biz.pivot.context.subcube;

import com.syvirel.biz.pivot.IIntersectable;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueStore;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Context element Interface representing the sub-cube that a given {@link IContext} can access.
 */
public interface ISubCubeProperties extends IContextValue, IIntersectable<ISubCubeProperties> {

	String PLUGIN_KEY_PREFIX = "SubCube-";

	boolean isAccessGranted();

	Map<String, Set<String>> getRestrictedHierarchies();

	int isHierarchyRestricted(String dimension, String hierarchy);

	ISubCubeProperties removeRestriction(String dimension, String hierarchy);

	ISubCubeTree getSubCubeTree(String dimension, String hierarchy);

	Set<List<?>> getGrantedMembers(String dimension, String hierarchy);

	boolean isMeasureGranted(String measure);

	/**
	 * Narrows the inherited intersect so the result stays typed as ISubCubeProperties.
	 */
	@Override
	ISubCubeProperties intersect(ISubCubeProperties other);

	int isLocationGranted(List<? extends IHierarchyInfo> hierarchicalDims, ILocation location);

	Set<Integer> isLocationGrantedMultiple(List<? extends IHierarchyInfo> hierarchicalDims, ILocation location);

	@Override
	ISubCubeProperties clone();

	static ISubCubeProperties getFromContext(IContextValueStore context){
		return context.get(ISubCubeProperties.class);
	}
	static ISubCubeProperties setInContext(IContext context, ISubCubeProperties filter){
		// Reads the current value before overwriting it and returns that value, so a caller can
		// put the earlier properties back afterwards.
		ISubCubeProperties prev = context.get(ISubCubeProperties.class);
		context.set(ISubCubeProperties.class, filter);
		return prev;
	}
}
