package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMergeProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IParentAxisMember;

/**
 * Standard implementation of {@link IMergeProcedure}.
 *
 */
public class StandardMergeProcedure implements IMergeProcedure<IParentAxisMember> {

	/**
	 * Executes {@link IParentAxisMember#mergeLeafMemberValues(IHierarchy, IHierarchy, IParentAxisMember, boolean)} or
	 * {@link IParentAxisMember#mergeMemberValues(IHierarchy, IHierarchy, IParentAxisMember, boolean)} based on whether or not a given
	 * target member is a leaf.
	 * 
	 */
	@Override
	public void merge(IHierarchy ownHierarchy, IHierarchy targetHierarchy, IParentAxisMember ownMember,
			IParentAxisMember targetMember) {
		// The target member decides: a leaf target merges leaf values, any other target merges
		// member values. Both calls pass false as the last argument.
		if(targetMember.isLeaf()) {
			ownMember.mergeLeafMemberValues(ownHierarchy, targetHierarchy, targetMember, false);
		} else {
			ownMember.mergeMemberValues(ownHierarchy, targetHierarchy, targetMember, false);
		}
	}

}
