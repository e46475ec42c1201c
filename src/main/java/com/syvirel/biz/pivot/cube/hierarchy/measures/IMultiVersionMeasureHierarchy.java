package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IMeasureHierarchyTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

/**
 * Multi version support interface for {@link IMeasureHierarchy}
 * 
 * @see IMeasureHierarchy
 * @see ILevel
 * @see IHierarchy
 * @see IMultiVersionHierarchy
 */
public interface IMultiVersionMeasureHierarchy extends IMultiVersionHierarchy, IMeasureHierarchy {

	/**
	 * These overrides narrow the return types to the measure-specific versions and transactions,
	 * so callers need no casts.
	 */
	@Override
	IMeasureHierarchyVersion commit(IEpoch epoch);

	@Override
	IMeasureHierarchyVersion getMostRecentVersion();

	@Override
	IMeasureHierarchyTransaction getTransaction();

	@Override
	IMeasureHierarchyTransaction getOrCreateTransaction();

	@Override
	IMeasureHierarchy getRange(long startVersion, long endVersion);
	
}
