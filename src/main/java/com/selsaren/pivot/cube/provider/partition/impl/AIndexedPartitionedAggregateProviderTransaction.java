package com.selsaren.pivot.cube.provider.partition.impl;

import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderBase;
import com.selsaren.util.function.MemoizingFunction;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Abstract base {@link IAggregateProviderTransaction} for a {@link
 * IndexedPartitionedAggregateProviderBase}.
 */
public abstract class AIndexedPartitionedAggregateProviderTransaction
		extends APartitionedAggregateProviderTransaction<IndexedPartitionedAggregateCollector> {

	/** Set of dropped partitions */
	protected final TIntSet droppedPartitions = new TIntHashSet();

	/**
	 * Constructor
	 *
	 * @param base
	 * @param initialEpoch
	 */
	protected AIndexedPartitionedAggregateProviderTransaction(
			final IndexedPartitionedAggregateProviderBase base,
			final IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	/** @see APartitionedAggregateProviderTransaction#getBase() */
	@Override
	public IndexedPartitionedAggregateProviderBase getBase() {
		return (IndexedPartitionedAggregateProviderBase) super.getBase();
	}

	/*
	 * @see
	 * com.selsaren.pivot.cube.provider.partition.impl.APartitionedAggregateProviderTransaction#createContributionCollector
	 */
	@Override
	protected IndexedPartitionedAggregateCollector createContributionCollector() {
		// The second argument is the removal flag, which is false for contributions.
		return new IndexedPartitionedAggregateCollector(this, false);
	}

	/**
	 * Creates the removal collector for the transaction
	 *
	 * @return an {@link IGlobalAggregateCollector} allowing to push locations into the transaction
	 *     for removal on all attached {@link IAggregateProvider}
	 */
	@Override
	protected IndexedPartitionedAggregateCollector createRemovalCollector() {
		// The removal flag is true, so this collector caches each partition transaction's removal
		// collector.
		return new IndexedPartitionedAggregateCollector(this, true);
	}

	@Override
	public Map<ProviderCoordinate, IGlobalAggregateCollector> getAllAddCollectors() {
		// There is a single entry keyed by this provider's coordinate. Map.of rejects nulls, so
		// neither the coordinate nor the collector may be null.
		return Map.of(this.base.getProviderCoordinate(), this.getAddsCollector());
	}

	@Override
	public Map<ProviderCoordinate, IGlobalAggregateCollector> getAllRemovalCollectors() {
		return Map.of(this.base.getProviderCoordinate(), this.getRemovalsCollector());
	}

	/**
	 * Drop a partition and log it as dropped partition.
	 *
	 * @param targetPartitionId partition identifier to drop.
	 * @return true if the partition has been dropped, false otherwise.
	 */
	public synchronized boolean dropPartitionIfNotYet(final int targetPartitionId) {
		// The method is synchronized, so this check and the later add cannot interleave between
		// threads. A second drop of the same id returns false without touching the base again.
		if (this.droppedPartitions.contains(targetPartitionId)) {
			return false;
		}
		// The base gives null when there is nothing to drop. In that case nothing is recorded and
		// false is returned.
		final AggregateProviderPartition partition =
				this.base.dropPartition(targetPartitionId);
		if (partition != null) {
			// The id is recorded before the collectors are detached, so from this point on
			// rollback refuses to run.
			this.droppedPartitions.add(targetPartitionId);
			final IAggregateProviderTransaction trans =
					partition.getUnderlying().getOrCreateTransaction();
			// drop the collectors
			this.removalCollector.dropCollector(trans.getRemovalCollector(), targetPartitionId);
			// The contribution collector is detached the same way as the removal one, using the
			// partition's own transaction collectors.
			this.contributionCollector.dropCollector(
					trans.getContributionCollector(), targetPartitionId);
			// The partition itself is dropped last, after both shared collectors have stopped
			// routing to it.
			partition.drop();
			return true;
		}
		return false;
	}

	/**
	 * Rolls back the transaction, reverting all changes (partially) done inside this transaction.
	 * Fails if partitions have been dropped within this transaction.
	 */
	@Override
	public void rollback() {
		// A drop cannot be undone, so any recorded drop makes rollback fail before the parent
		// rollback runs. Nothing is partially reverted.
		if (!this.droppedPartitions.isEmpty()) {
			throw new IxdaRoRuntimeException("Unable to roll back the drop operation");
		}
		super.rollback();
	}

	/**
	 * @see APartitionedAggregateProviderTransaction#toScopeLocations(Collection)
	 */
	@Override
	protected List<? extends StandardScopeLocation> toScopeLocations(
			final Collection<? extends ILocation> locations) {
		final IHierarchicalMapping mapping = this.getBase().getHierarchicalMapping();
		// The list is sized to the input as an upper bound, since unconvertible locations are
		// skipped.
		final List<StandardScopeLocation> scopeLocations = new ArrayList<>(locations.size());
		for (final ILocation loc : locations) {
			final StandardScopeLocation fullLoc = StandardScopeLocation.asStandardScope(loc, mapping);
			// Locations that asStandardScope cannot express with this mapping are left out, so the
			// result may be shorter than the input.
			if (fullLoc != null) {
				scopeLocations.add(fullLoc);
			}
		}
		return scopeLocations;
	}

	/**
	 * Context sent to a {@link IndexedPartitionedAggregateCollector} upon creation, containing
	 * suitable information on the filters to apply later.
	 *
	 * @param <IndexT> The concrete class of the index to use for the expression evaluation.
	 */
	public static class BitmapAggregateCollectorExpansionContext<IndexT extends IBitmapIndex>
			implements IAggregateCollector.IAggregateCollectorExpansionContext {

		/** The top filter on the partition. */
		protected final AIndexedCompiledFilter<IndexT> compiledFilter;

		/**
		 * @param compiledFilter The value of {@link #compiledFilter}.
		 */
		public BitmapAggregateCollectorExpansionContext(
				AIndexedCompiledFilter<IndexT> compiledFilter) {
			super();
			this.compiledFilter = compiledFilter;
		}

		/** @return The value of {@link #compiledFilter}. */
		public AIndexedCompiledFilter<IndexT> getCompiledFilter() {
			return this.compiledFilter;
		}
	}

	/**
	 * A function that is memoized by its index, and which can be used as a {@link Predicate} to
	 * filter points according to the outcome.
	 *
	 * @param <IndexT> The index class passed to {@link #apply(IBitmapIndex)}.
	 */
	public abstract static class AIndexedCompiledFilter<IndexT extends IBitmapIndex>
			extends MemoizingFunction<IndexT, IBitmap> implements Predicate<int[]> {

		/** Caching of the value of {@link #checkAlwaysTrue(Function)} for the base function. */
		protected final boolean alwaysTrue;

		/** Caching of the value of {@link #checkAlwaysFalse(Function)} for the base function. */
		protected final boolean alwaysFalse;

		/**
		 * A predicate to test whether a point in a {@link IPivot} pertains to this filter, with no
		 * need to access a storage partition.
		 */
		protected final Predicate<int[]> isPointGranted;

		/**
		 * Constructor.
		 *
		 * @param compileToBitmap The filter underlying this memoized filter.
		 * @param isPointGranted The value of {@link #isPointGranted}.
		 */
		protected AIndexedCompiledFilter(
				Function<IndexT, IBitmap> compileToBitmap,
				Predicate<int[]> isPointGranted) {
			super(compileToBitmap);
			// Both flags are computed once here, from the constructor. Subclass implementations of
			// checkAlwaysTrue and checkAlwaysFalse therefore run before the subclass's own fields
			// are initialized and must not depend on them.
			this.alwaysTrue = checkAlwaysTrue(compileToBitmap);
			this.alwaysFalse = checkAlwaysFalse(compileToBitmap);
			this.isPointGranted = isPointGranted;
		}

		/**
		 * @param compileToBitmap The expression whose properties are collected.
		 * @return Whether the filter <u>statically</u> is always {@code false} independently of the
		 *     data. Returning {@code false} when unsure is acceptable.
		 */
		protected abstract boolean checkAlwaysFalse(Function<IndexT, IBitmap> compileToBitmap);

		/**
		 * @param compileToBitmap The expression whose properties are collected.
		 * @return Whether the filter <u>statically</u> is always {@code true} independently of the
		 *     data. Returning {@code false} when unsure is acceptable.
		 */
		protected abstract boolean checkAlwaysTrue(Function<IndexT, IBitmap> compileToBitmap);

		/**
		 * @param index The index to apply this filter to.
		 * @return Whether the result of {@link #apply(IBitmapIndex)} for this index is already
		 *     present.
		 */
		public boolean isMemoized(final IndexT index) {
			// A statically constant filter reports itself as memoized even when the cache holds no
			// entry for this index.
			if (this.alwaysTrue || this.alwaysFalse) {
				return true;
			}
			return this.cache.containsKey(index);
		}

		/** @see java.util.function.Predicate#test(java.lang.Object) */
		@Override
		public boolean test(final int[] t) {
			// Constant flags take precedence over isPointGranted. alwaysTrue is tested first, so
			// it wins if both flags are set.
			if (this.alwaysTrue) {
				return true;
			} else if (this.alwaysFalse) {
				return false;
			} else {
				return this.isPointGranted.test(t);
			}
		}
	}
}
