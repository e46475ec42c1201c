/*
 * Adapts the multi-version partitioned indexed provider to leaf partitions. It creates leaf
 * transactions and indexed versions over the shared base, and it supports tree rewriting of the
 * base and latest version. Unlike the bitmap variant, it adds no partition cast and no monitoring
 * attributes or operations.
 */
package com.selsaren.pivot.cube.provider.partition.impl;

import com.ixdaro.pivot.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderBase;
import com.selsaren.pivot.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;

/**
 * Multi-version wrapper for a partitioned {@link IndexedPartitionedAggregateProviderVersion of leaf object}.
 *
 */
public class MultiVersionPartitionedLeafAggregateProvider extends AMultiVersionPartitionedIndexedAggregateProvider implements IPivotMultiVersionTreeRewriting {

	/**
	 * Creates a new {@link MultiVersionPartitionedLeafAggregateProvider}
	 * @param base the base aggregate provider to wrap
	 * @param initialEpoch
	 */
	public MultiVersionPartitionedLeafAggregateProvider(
		  IndexedPartitionedAggregateProviderBase base, IEpoch initialEpoch) {
		// Wraps an existing base, starting at the given epoch.
		super(base, initialEpoch);
	}

	/**
	 * Construction from {@link AggregateProviderCreationParts}.
	 * @param parts
	 * @param context
	 */
	public MultiVersionPartitionedLeafAggregateProvider(
		  AggregateProviderCreationParts parts, AggregateProviderCreationContext context) {
		// Builds a new base from the creation parts and context and calls the superclass
		// constructor that takes no epoch.
		super(new IndexedPartitionedAggregateProviderBase(parts, context));
	}

	@Override
	protected LeafPartitionedAggregateProviderTransaction createNewTransaction(IEpoch currentEpoch) {
		// The transaction is bound to getBase() and the epoch current when it opens.
		return new LeafPartitionedAggregateProviderTransaction(this.getBase(), currentEpoch);
	}

	@Override
	protected IndexedPartitionedAggregateProviderVersion createVersion(
		  IEpoch epoch, IGlobalAggregateProviderTransaction transaction) {
		// The version captures the given epoch and the base field at call time.
		return new IndexedPartitionedAggregateProviderVersion(epoch, base);
	}

	@Override
	public void rewriteMultiVersion(PivotMultiVersionRewriteContext context) {
		// The base is replaced first, then the latest version, each by the context's rewritten
		// counterpart.
		base = context.getRewrittenBase(base);
		latest = context.getRewrittenVersion(latest);
	}

}
