/*
 * Holds the same hierarchy, level, accessor, dictionary and measure data as its parent, which
 * receives all of it at construction. Hierarchy ordinals are looked up in a separate map supplied
 * by the caller rather than through the parent's lookup.
 */
package com.syvirel.biz.pivot.cube.provider.impl;

import com.ixdaro.selection.IFieldFromSelection;
import com.selsaren.dic.IDictionary;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;

import gnu.trove.map.TObjectIntMap;

import java.util.List;

/**
 * A {@link HierarchicalMapping} with restriction.
 * <p>
 * Hierarchy ordinals are looked up in a restricted hierarchy to ordinal index.
 */
public class RestrictedHierarchicalMapping extends HierarchicalMapping {

	private static final long serialVersionUID = 51100L;

	/** The hierarchy to ordinal index. */
	protected final TObjectIntMap<IHierarchyInfo> restrictedHierarchyToOrdinal;

	/**
	 * Package-private, so only code in this package builds instances. Every argument except the
	 * last goes to the parent unchanged.
	 */
	RestrictedHierarchicalMapping(List<? extends IHierarchyInfo> hierarchies,
			List<ILevelInfo>[] levels,
			boolean[] hasAll,
			int[] coordinateMap,
			int[][] levelsMap,
			List<IFieldFromSelection> accessors,
			IDictionary<Object>[] dictionaries,
			int numStdLevels,
			int levelCount,
			List<? extends IAggregatedMeasure<?, ?>> aggregatedMeasureMembers,
			TObjectIntMap<IHierarchyInfo> hierarchyToOrdinal) {
		super(hierarchies, levels, hasAll, coordinateMap, levelsMap, accessors, dictionaries, numStdLevels, levelCount, aggregatedMeasureMembers);
		this.restrictedHierarchyToOrdinal = hierarchyToOrdinal;
	}

	@Override
	public int getHierarchyOrdinal(IHierarchyInfo hierarchy) {
		// The Trove map returns its no-entry value for an absent key. A stored 0 is therefore
		// rejected the same way as a missing hierarchy.
		final int ordinal = this.restrictedHierarchyToOrdinal.get(hierarchy);
		if (ordinal == 0) {
			throw new IllegalArgumentException("Hierarchy " + hierarchy + " cannot be found in the mapping.");
		}
		return ordinal;
	}
}
