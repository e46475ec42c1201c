/*
 * Fits the multi-version indexed aggregate provider to leaf-bitmap-matcher bases: new transactions
 * wrap the shared base, and copies start from the latest version's epoch. Every cast to
 * LeafAggregateProviderBase throws ClassCastException if given another base type.
 */
package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.bitmap.impl.LeafBitmapMatcher;
import com.selsaren.multiversion.IEpoch;

/**
 * Basic implementation of a ActivePivot aggregate provider version based on the {@link LeafBitmapMatcher}
 *
 * @see AMultiVersionIndexedAggregateProvider
 */
public class MultiVersionLeafAggregateProvider
		extends AMultiVersionIndexedAggregateProvider<LeafBitmapMatcher> {
	public MultiVersionLeafAggregateProvider(LeafAggregateProviderBase base, IEpoch epoch) {
		super(base, epoch);
	}

	@Override
	protected AMultiVersionIndexedAggregateProvider<LeafBitmapMatcher> createMultiVersionIndexedAggregateProvider(
			AIndexedAggregateProviderBase<LeafBitmapMatcher> base) {
		// The copy starts at the latest version's epoch, not at the epoch this provider was built
		// with.
		return new MultiVersionLeafAggregateProvider((LeafAggregateProviderBase) base, latest.getEpoch());
	}

	@Override
	protected LeafAggregateProviderTransaction createNewTransaction() {
		return new LeafAggregateProviderTransaction((LeafAggregateProviderBase) base);
	}

	@Override
	public void rewriteMultiVersion(PivotMultiVersionRewriteContext context) {
		// Both base and latest are replaced by the context's rewritten copies.
		this.base = context.getRewrittenBase((LeafAggregateProviderBase) this.base);
		this.latest = context.getRewrittenVersion(this.latest);
	}

}
