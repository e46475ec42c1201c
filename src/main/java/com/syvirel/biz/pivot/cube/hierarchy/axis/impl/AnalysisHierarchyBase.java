package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.syvirel.biz.pivot.cube.hierarchy.IAnalysisHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IWritableAnalysisHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;

import java.util.List;

/**
 * Implementation of {@link AxisHierarchyBase} for {@link AMultiVersionAnalysisHierarchy}.<br>
 * It links its {@link AnalysisAxisHierarchy} to its parent
 * {@link AMultiVersionAnalysisHierarchy}.
 *
 */
public class AnalysisHierarchyBase extends AxisHierarchyBase {

	/** {@link AMultiVersionAnalysisHierarchy} this {@link AnalysisHierarchyBase} belongs to */
	protected AMultiVersionAnalysisHierarchy mvHierarchy;

	/**
	 * Constructor.
	 *
	 * @param hierarchyInfo The information of this hierarchy
	 * @param levelInfos The information of this hierarchy's levels
	 * @param levelDictionaries The dictionaries of this hierarchy's levels' members
	 */
	public AnalysisHierarchyBase(
			IAnalysisHierarchyInfo hierarchyInfo,
			List<ILevelInfo> levelInfos,
			IWritableDictionary<Object>[] levelDictionaries) {
		super(hierarchyInfo, levelInfos, levelDictionaries);
	}

	/**
	 * Call this before asAxisHierarchy; otherwise the created axis hierarchy holds a null parent,
	 * and contributeMember on it throws NullPointerException.
	 */
	public void setMvHierarchy(AMultiVersionAnalysisHierarchy mvHierarchy) {
		this.mvHierarchy = mvHierarchy;
	}

	@Override
	public IAnalysisHierarchyInfo getHierarchyInfo() {
		// The constructor only accepts IAnalysisHierarchyInfo, so this cast holds for the info
		// passed there.
		return (IAnalysisHierarchyInfo) super.getHierarchyInfo();
	}

	/**
	 * Set the levels of this hierarchy.
	 */
	public void setLevels(List<ILevel> levels) {
		// Level infos are initialized from the new levels before the level list is replaced.
		initializeLevels(HierarchiesUtil.getLevelInfo(levels), false);
		this.levels = levels;
	}

	@DeprecatedApi(forRemoval = "6.1.0")
	public void setIntrospectionFlags(boolean[] useIntrospection) {
		// This assumes the hierarchy info is also writable; any other implementation throws
		// ClassCastException here.
		final IWritableAnalysisHierarchyInfo hierarchyInfo = (IWritableAnalysisHierarchyInfo) getHierarchyInfo();
		hierarchyInfo.setUseIntrospection(useIntrospection);
	}
	
	@Override
	public AnalysisAxisHierarchy asAxisHierarchy() {
		// Every call builds a new axis hierarchy, whose levels come from
		// HierarchiesUtil.cloneLevels and not from the shared list.
		return new AnalysisAxisHierarchy(hierarchyInfo,
				HierarchiesUtil.cloneLevels(levels),
				mvHierarchy);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic(IAxisHierarchyVersion version) {
		return createDefaultStatisticBuilder()
				.withChildren(computeLevelStats(version, levelDictionaries))
				.build();
	}
}
