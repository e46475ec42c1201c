package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.bitmap.impl.LeafBitmapMatcher;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;

import java.util.List;

/**
 * A AIndexedExpandLocationProcedure based on {@link LeafBitmapMatcher}
 *
 * @see AIndexedExpandLocationProcedure
 */
public class LeafExpandLocationProcedure extends AIndexedExpandLocationProcedure<LeafBitmapMatcher> {

	/**
	 * Constructor
	 *
	 * @param baseLocation the base location to expand
	 * @param requestedAnalysisLevelsForCoordinates the analysis levels to expand
	 * @param hierarchies all hierarchies of the points
	 * @param mapping the hierarchical mapping
	 * @param taskArraySize the maximum size
	 */
	public LeafExpandLocationProcedure(
			final StandardScopeLocation baseLocation,
			final List<? extends ILevelInfo> requestedAnalysisLevelsForCoordinates,
			final List<? extends IHierarchy> hierarchies,
			final IHierarchicalMapping mapping,
			final int taskArraySize
	) {
		// All expansion logic lives in the superclass; this class only fixes the matcher type to
		// LeafBitmapMatcher and forwards every argument unchanged, so taskArraySize means whatever
		// the superclass gives it.
		super(
				baseLocation,
				requestedAnalysisLevelsForCoordinates,
				hierarchies,
				mapping,
				taskArraySize
		);
	}
}
