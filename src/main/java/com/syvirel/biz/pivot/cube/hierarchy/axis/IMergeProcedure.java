package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

/**
 * Procedure merging a source member into a target member.
 * 
 * @param <T> the type of the source member
 */
public interface IMergeProcedure<T extends IParentAxisMember> {

	/**
	 * Merges the source member into the target member of targetHierarchy
	 * 
	 * @param targetHierarchy The target hierarchy.
	 * @param sourceHierarchy The source hierarchy.
	 * @param target The target.
	 * @param source The source.
	 */
	void merge(IHierarchy targetHierarchy, IHierarchy sourceHierarchy, IParentAxisMember target, T source);
	
}
