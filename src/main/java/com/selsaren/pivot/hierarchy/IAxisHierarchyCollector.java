package com.selsaren.pivot.hierarchy;

import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IParentAxisMember;

import java.util.List;

/**
 * Axis (that is: user hierarchy as opposed to base or measure) extension to {@link IHierarchyCollector}.
 *
 */
public interface IAxisHierarchyCollector extends IHierarchyCollector, IAxisHierarchy {

	/**
	 * These covariant overrides narrow results to IParentAxisMember, so axis callers need no
	 * casts.
	 */
	@Override
	List<? extends IParentAxisMember> retrieveMembers(int index);

	@Override
	List<? extends IParentAxisMember> retrieveMembers(Object[] modelCoordinates);

	@Override
	List<? extends IParentAxisMember> retrieveMembers(String[] userCoordinates);

	/**
	 * The return type stays an axis collector, so a clone keeps the axis-specific methods.
	 */
	@Override
	IAxisHierarchyCollector cloneWithMembers(List<? extends IMember> initialMembers);

	/**
	 * Bulk implementation of both {@link #contributeMember(Object[], long)} and {@link #removeMember(Object[])}.
	 * 
	 * @param inc 		the contribution counter (<code>true</code> uses {@link #contributeMember(Object[], long)} 
	 * with value 1 while <code>false</code> uses {@link #removeMember(Object[])}
	 * @param members 	the members that are either added or removed altogether
	 */
	void contributeMembers(boolean inc, List<? extends IAxisMember> members);	
}
