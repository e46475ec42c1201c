package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

/**
 * A multi-version axis hierarchy is the multi-version wrapper around a {@link IAxisHierarchyBase base hierarchy}.
 * 
 * For more information, see {@link IMultiVersionHierarchy}.
 * 
 *
 */
public interface IMultiVersionAxisHierarchy extends IMultiVersionHierarchy, IAxisHierarchy {

	/**
	 * These overrides only narrow the inherited return types to their axis forms, so callers get
	 * axis versions, transactions and ranges without casting.
	 */
	@Override
	IAxisHierarchyVersion commit(IEpoch epoch);

	@Override
	IAxisHierarchyVersion getMostRecentVersion();

	@Override
	IAxisHierarchyTransaction getTransaction();

	@Override
	IAxisHierarchyTransaction getOrCreateTransaction();

	@Override
	IAxisHierarchy getRange(long lowerVersionId, long upperVersionId);

}
