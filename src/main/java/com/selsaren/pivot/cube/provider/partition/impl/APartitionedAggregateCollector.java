package com.selsaren.pivot.cube.provider.partition.impl;

import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.trove.impl.QSynchronizedIntObjectMap;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;

/**
 * {@link IGlobalAggregateCollector} instance shared among all partition based {@link
 * IAggregateProviderTransaction}.
 *
 * <p>When sending a location to this instance, it is immediately sent to the first level aggregate
 * collector corresponding to the partition ID computed from the location.
 */
public abstract class APartitionedAggregateCollector implements IGlobalAggregateCollector {

	/** Underlying transaction */
	protected final APartitionedAggregateProviderTransaction<?> transaction;

	/** Map containing all the {@link IAggregateCollector} per partition */
	protected TIntObjectMap<IAggregateCollector> collectors = new QSynchronizedIntObjectMap<>(new TIntObjectHashMap<IAggregateCollector>());

	/** Boolean indicating whether the operation is an add or removal */
	protected final boolean removal;

	/**
	 * Constructor.
	 *
	 * @param transaction Transaction to commit
	 * @param removal <code>true</code> if we delete values, false if we add them.
	 */
	protected APartitionedAggregateCollector(final APartitionedAggregateProviderTransaction<? extends APartitionedAggregateCollector> transaction,
			final boolean removal) {
		this.transaction = transaction;
		this.removal = removal;
	}

	/**
	 * Performs a specific operation (on this object) on every child collector.
	 *
	 * @param procedure The procedure to apply.
	 */
	protected abstract void forEachCollector(TIntObjectProcedure<IAggregateCollector> procedure);

	/**
	 * Returns {@link #collectors} sub collector designated by the given partition ID. Create it if
	 * not already present
	 *
	 * @param targetPartitionId The targeted partition ID
	 * @return For some location, the collector of which it is the responsibility.
	 */
	protected IAggregateCollector getCollector(final int targetPartitionId) {
		// Sub collectors are created lazily: the first push for an id gets or creates the
		// partition and opens its transaction.
		IAggregateCollector collector = this.collectors.get(targetPartitionId);

		if (collector == null) {
			final AggregateProviderPartition partition = this.transaction.getOrCreateUnderlyingPartition(targetPartitionId);
			final IAggregateProviderTransaction transaction = partition.getUnderlying().getOrCreateTransaction();

			// The removal flag decides which of the partition transaction's two collectors is
			// cached for this id.
			collector = this.removal ? transaction.getRemovalCollector() : transaction.getContributionCollector();
			this.collectors.put(targetPartitionId, collector);
		}

		return collector;
	}

	/**
	 * Call this once, only after concurrent pushes are over, because later access to the
	 * collectors is no longer synchronized. It also requires the map to still be the
	 * QSynchronizedIntObjectMap wrapper.
	 */
	protected void finalizeForCommit() {
		// Replace the synchronized wrapper by the map it wraps.
		this.collectors = ((QSynchronizedIntObjectMap<IAggregateCollector>) this.collectors).getUnderlying();
	}

	/**
	 * @param collectors The map to test
	 * @return Whether all the collectors contained in the collectors map are empty, i.e. whether
	 *     this instance is empty.
	 */
	protected boolean isEmpty(final TIntObjectMap<IAggregateCollector> collectors) {
		// forEachValue stops at the first non-empty collector and returns false. A map with no
		// collectors counts as empty.
		return collectors.forEachValue(IAggregateCollector::isEmpty);
	}
}
