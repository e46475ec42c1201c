package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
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
 *
 */
public class HierarchyAndLevelInfo implements IHierarchyAndLevelInfo {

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
	public HierarchyAndLevelInfo(IHierarchyInfo hierarchyInfo, List<ILevelInfo> levels) {
		// Keeps the given list by reference; setLevels also replaces it.
		this.hierarchyInfo = hierarchyInfo;
		this.levels = levels;
	}

	/**
	 * Constructor.
	 *
	 * @param hierarchy The hierarchy to describe.
	 */
	public HierarchyAndLevelInfo(IHierarchy hierarchy) {
		this.hierarchyInfo = hierarchy.getHierarchyInfo();
		// Snapshot of the level infos taken now, in the hierarchy's level order.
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
	public static List<HierarchyAndLevelInfo> buildHierarchyDescriptions(IActivePivot pivot) {
		// One description per pivot hierarchy, in the order getHierarchies returns them.
		return pivot.getHierarchies().stream().map(HierarchyAndLevelInfo::new).collect(Collectors.toList());
	}

	/**
	 * Returns the {@link ILevelInfo} that can be retrieved for the given level
	 * name.
	 * 
	 * @param hierarchyDescriptions the set of {@link IHierarchyAndLevelInfo}
	 * @param levelDescription description to parse
	 * @return the corresponding level info.
	 */
	public static ILevelInfo getLevelInfo(Collection<? extends IHierarchyAndLevelInfo> hierarchyDescriptions,
			String levelDescription) {

		// The parsed parts are used as index 0 level, 1 hierarchy, 2 dimension. A null hierarchy
		// or dimension matches any.
		String[] parsed = HierarchiesUtil.parseLevelDescription(levelDescription);
		String level = parsed[0];
		String hierarchy = parsed[1];
		String dimension = parsed[2];
		for (IHierarchyAndLevelInfo h : hierarchyDescriptions) {

			// && binds tighter than ||: skip if a given hierarchy name differs, or if a given
			// dimension name differs.
			if (hierarchy != null && !h.getHierarchyInfo().getName().equals(hierarchy)
					|| dimension != null && !h.getHierarchyInfo().getDimensionInfo().getName().equals(dimension)) {
				continue;
			}

			for (ILevelInfo l : h.getLevels()) {

				// The first match in iteration order wins. A level name shared by several
				// hierarchies resolves to the first one unless the description qualifies it.
				if (l.getName().equals(level)) {
					return l;
				}
			}
		}
		// Also reached for an empty collection. No match never returns null.
		throw new IxdaRoRuntimeException("Could not find level '" + levelDescription + "'");
	}

}
