/*
 * Transaction for a leaf bitmap aggregate provider: it takes all transactional behaviour from its
 * indexed parent and only decides which procedure expands locations, here a
 * LeafExpandLocationProcedure built on leaf bitmap matchers.
 */
package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.bitmap.impl.LeafBitmapMatcher;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;

import java.util.List;

/**
 * Transaction of a leaf aggregate provider.
 */
public class LeafAggregateProviderTransaction
    extends
    AIndexedAggregateProviderTransaction<LeafBitmapMatcher> {

	/**
	 * Constructor.
	 *
	 * @param base Base the transaction executes on
	 */
	public LeafAggregateProviderTransaction(LeafAggregateProviderBase base) {
		super(base);
	}

	@Override
	protected AIndexedExpandLocationProcedure<LeafBitmapMatcher> createProcedure(
			final StandardScopeLocation scopeLoc,
			final List<ILevelInfo> levelsToExpand,
			final List<? extends IHierarchy> hierarchies,
			final IHierarchicalMapping mapping,
			final int maxSize) {
		// All arguments, including the maxSize limit, are passed unchanged to the new procedure,
		// and a new one is built on each call.
		return new LeafExpandLocationProcedure(scopeLoc, levelsToExpand, hierarchies, mapping, maxSize);
	}

}
