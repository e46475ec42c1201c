/*
 * Base for hierarchies in a sub-cube: it wraps a hierarchy held in the inherited element field and
 * forwards levels, ordinal and hierarchy info to it. getBaseHierarchy returns that wrapped
 * hierarchy itself. The context given at construction is kept for subclasses, and cloneWithMembers
 * throws UnsupportedOperationException.
 */
package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.subcube.ISubCubeHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.List;

public abstract class ASubCubeHierarchy<HierarchyT extends IHierarchy> extends ASubCubeElement<HierarchyT> implements ISubCubeHierarchy{
	

	private static final long serialVersionUID = 3453523941180550252L;
	
	protected final IContext context;
	
	/**
	 * The hierarchy goes to ASubCubeElement, whose element field every getter here reads.
	 */
	protected ASubCubeHierarchy(IContext context,HierarchyT hierarchyImpl){
		super(hierarchyImpl);
		this.context = context;
	}

	@Override
	public List<? extends ILevel> getLevels() {
		return element.getLevels();
	}
	
	/**
	 * Final, so no subclass can report an ordinal different from the wrapped hierarchy's.
	 */
	@Override
	public final int getOrdinal(){
		return element.getOrdinal();
	}
	@Override
	public final IHierarchy getBaseHierarchy(){
		return element;
	}
	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return element.getHierarchyInfo();
	}
 
	@Override
	public HierarchyT cloneWithMembers(List<? extends IMember> members) {
		throw new UnsupportedOperationException();
	}
}
