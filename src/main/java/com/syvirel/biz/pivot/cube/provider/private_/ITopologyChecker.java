package com.syvirel.biz.pivot.cube.provider.private_;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyAndLevelInfo;

import java.util.List;

/**
 * Interface that determines the compatibility of a partial provider with the
 * topology of a cube. Implementation depends on the technology chosen.
 * 
 */
public interface ITopologyChecker {

	/**
	 * Check if the given topology is compatible with the storage topology.
	 * 
	 * @param coordinates
	 *            coordinates of the cube layer
	 * @return true if a subcube defined by the coordinates has its tuples stored in this
	 *         storage of aggregates
	 */
	boolean isCompatibleWith(List<? extends IHierarchyAndLevelInfo> coordinates);
}
