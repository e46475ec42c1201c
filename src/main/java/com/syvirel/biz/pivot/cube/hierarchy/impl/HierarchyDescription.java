package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyAndLevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A description of a hierarchy being an {@link IHierarchyInfo} and its levels.
 * 
 */
public class HierarchyDescription implements IHierarchyAndLevelInfo {

	/** Description of the hierarchy. */
	protected IHierarchyInfo hierarchyInfo;

	/** Description of this hierarchy's levels. */
	protected List<ILevelInfo> levels;

	/**
	 * Constructor.
	 *
	 * @param hierarchyInfo the {@link IHierarchyInfo}
	 * @param levels        the {@link ILevelInfo}
	 */
	public HierarchyDescription(IHierarchyInfo hierarchyInfo, List<ILevelInfo> levels) {
		// Keeps the given list by reference; setLevels also replaces it.
		this.hierarchyInfo = hierarchyInfo;
		this.levels = levels;
	}

	/**
	 * Constructor.
	 *
	 * @param hierarchy The hierarchy to describe.
	 */
	public HierarchyDescription(IHierarchy hierarchy) {
		// Snapshot of the level infos taken now, in the hierarchy's level order.
		this.hierarchyInfo = hierarchy.getHierarchyInfo();
		this.levels = new ArrayList<>(hierarchy.getLevels().size());
		for (ILevel lvl : hierarchy.getLevels()) {
			levels.add(lvl.getLevelInfo());
		}
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return hierarchyInfo;
	}

	public void setHierarchyInfo(IHierarchyInfo hierarchyInfo) {
		this.hierarchyInfo = hierarchyInfo;
	}

	@Override
	public List<ILevelInfo> getLevels() {
		return levels;
	}

	public void setLevels(List<ILevelInfo> levels) {
		this.levels = levels;
	}

	/**
	 * Fetches all the hierarchies of the given {@link IActivePivot} and convert
	 * them on the fly in {@link IHierarchyAndLevelInfo}
	 *
	 * @param pivot the ActivePivot owning the extracted hierarchies
	 * @return the list of {@link IHierarchyAndLevelInfo} owned by the
	 *         {@link IActivePivot}
	 */
	public static List<HierarchyDescription> buildHierarchyDescriptions(IActivePivot pivot) {
		// One description per pivot hierarchy, in the order getHierarchies returns them.
		return pivot.getHierarchies().stream().map(HierarchyDescription::new).collect(Collectors.toList());
	}

	/**
	 * Returns the {@link ILevelInfo} that can be retrieved for the given level
	 * name.
	 * 
	 * @param hierarchyDescriptions the set of {@link IHierarchyAndLevelInfo}
	 * @param levelDescription description to parse
	 * @return the corresponding level info.
	 */
	public static ILevelInfo getLevelInfo(Collection<? extends HierarchyDescription> hierarchyDescriptions,
			String levelDescription) {

		// Delegates, so parsing, name filtering, first-match order and the not-found exception are
		// the same as in HierarchyAndLevelInfo.
		return HierarchyAndLevelInfo.getLevelInfo(hierarchyDescriptions, levelDescription);
	}
}
