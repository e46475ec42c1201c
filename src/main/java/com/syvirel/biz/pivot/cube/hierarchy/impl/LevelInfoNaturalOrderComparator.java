package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders levels as the cube does: by hierarchy ordinal, then by level ordinal, so that the levels
 * of a hierarchy stay together from the top down.
 */
public final class LevelInfoNaturalOrderComparator implements Comparator<ILevelInfo>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The instance. */
	public static final LevelInfoNaturalOrderComparator INSTANCE = new LevelInfoNaturalOrderComparator();

	private LevelInfoNaturalOrderComparator() {
	}

	@Override
	public int compare(final ILevelInfo l1, final ILevelInfo l2) {
		final int byHierarchy = Integer.compare(l1.getHierarchyInfo().getOrdinal(), l2.getHierarchyInfo().getOrdinal());
		return byHierarchy != 0 ? byHierarchy : Integer.compare(l1.getOrdinal(), l2.getOrdinal());
	}

}
