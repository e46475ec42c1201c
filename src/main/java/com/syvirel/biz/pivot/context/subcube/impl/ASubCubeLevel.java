/*
 * Base for levels in a sub-cube, forwarding ordinal, hierarchy info and level info to the wrapped
 * level, with clone throwing UnsupportedOperationException.
 */
package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

public abstract class ASubCubeLevel<LevelT extends ILevel> extends ASubCubeElement<LevelT> implements ILevel {

	private static final long serialVersionUID = 4545072055498353168L;
	
	protected ASubCubeLevel(LevelT level) {
		super(level);
	}
	
	/**
	 * Final, so every subclass reports the wrapped level's ordinal unchanged.
	 */
	@Override
	public final int getOrdinal(){
		return element.getOrdinal();
	}

	@Override
	public ILevel clone(){
		throw new UnsupportedOperationException();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return element.getHierarchyInfo();
	}	
	
	@Override
	public ILevelInfo getLevelInfo(){
		return element.getLevelInfo();
	}
}
