package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.cube.hierarchy.ILevel;

import java.util.List;

/**
 * {@link ILevel} of {@link IMeasureMember} for an {@link IMeasureHierarchy}
 * 
 * @see ILevel
 * @see IMeasureMember
 * @see Hierarchy
 */
public interface IMeasureLevel extends ILevel {

	/**
	 * @return The list of {@link IMeasureMember} of this level
	 */
	List<? extends IMeasureMember> getMembers();

	/**
	 * @return A clone of this object
	 */
	@Override
	IMeasureLevel clone();
}
