package com.selsaren.pivot.cube.provider.partition.impl;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.IDiscardableVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderPartitionVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.bitmap.impl.AMultiVersionIndexedAggregateProvider;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IDroppableComponent;

import java.util.Set;

/**
 * A partition of a partitioned aggregate provider.
 * 
 */
public class AggregateProviderPartition implements IDroppableComponent, IMemoryMonitored {
	/**
	 * Head version of the partition
	 */
	protected volatile AggregateProviderPartitionVersion head;
	/** Inner provider of the partition */
	protected final IMultiVersionAggregateProvider underlying;
	/** Partition id */
	protected final int partitionId;
	/** Mixed workload thread pool of the partition */
	protected final IMixedWorkloadPool threadPool;
	/** Name of the partition */
	protected final String name;

	/**
	 * Constructor.
	 * 
	 * @param underlying the inner aggregate provider in the partition
	 * @param partitionId the identifier of the partition
	 * @param threadPool the mixed-workload thread pool associated to the partition
	 */
	public AggregateProviderPartition(
	      IMultiVersionAggregateProvider underlying,
	      int partitionId,
	      IMixedWorkloadPool threadPool) {
		this.underlying = underlying;
		this.partitionId = partitionId;
		this.threadPool = threadPool;
		// Built once from the underlying provider's toString(), so later changes to that text are
		// not reflected in this name.
		this.name = "PARTITIONED PROVIDER [" + this.partitionId + "]: " + this.underlying.toString();
	}

	/**
	 * @return the inner aggregate provider of the partition
	 */
	public IMultiVersionAggregateProvider getUnderlying() {
		return underlying;
	}

	/**
	 * @return the identifier of the partition
	 */
	public int getPartitionId() {
		return this.partitionId;
	}

	/**
	 * @return the mixed workload thread pool associated to the partition
	 */
	public IMixedWorkloadPool getThreadPool() {
		return this.threadPool;
	}

	/**
	 * Creates a new version of the provider partition at a given epoch.
	 * 
	 * @param epoch the epoch to be associated to the new version
	 * @return the created version, or the current head if the underlying version did not change
	 * 
	 * @throws IllegalStateException if the epoch differs from the one of the most recent version of the
	 *         underlying provider
	 */
	public AggregateProviderPartitionVersion createVersion(IEpoch epoch) {
		// This local hides the field of the same name and holds the provider's most recent
		// version, not the provider itself.
		final ISquashableAggregateProviderVersion underlying = this.underlying.getMostRecentVersion();

		// The epoch must match the one of the most recent version of the underlying provider
		if (epoch.getId() != underlying.getEpochId()) {
			throw new IllegalStateException("Partition epoch=" + epoch + ", underlying epoch="
			    + underlying.getEpochId());
		}

		// The volatile head is read once so the comparison and the returned value come from the
		// same snapshot.
		AggregateProviderPartitionVersion previous = head;
		IAggregateProviderVersion previousUnderlyingVersion = previous != null
		    ? previous.getUnderlying()
		    : null;
		// Compared by reference. If the underlying version object is unchanged, the existing head
		// is returned, so repeated calls at one epoch give the same partition version. A null
		// head, before the first call or after drop(), always leads to a new version.
		if (underlying != previousUnderlyingVersion) {
			// Create the new version
			AggregateProviderPartitionVersion newVersion = new AggregateProviderPartitionVersion(underlying);
			head = newVersion;
			return newVersion;
		} else {
			// That's not a new version. Just reuse the same one
			return previous;
		}
	}

	@Override
	public void drop() {
		// After this, the next createVersion call builds a fresh head instead of reusing one.
		this.head = null;
		// Drop the underlying component
		((AMultiVersionIndexedAggregateProvider) this.underlying).drop();
	}

	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return this.underlying.getMemoryStatistic();
	}
	
	/**
	 * Wraps one underlying provider version. Its name is fixed at construction, so setUnderlying
	 * does not change toString().
	 */
	public class AggregateProviderPartitionVersion implements ISquashableAggregateProviderPartitionVersion {

		protected volatile ISquashableAggregateProviderVersion underlyingVersion;
		protected final String name;

		public AggregateProviderPartitionVersion(ISquashableAggregateProviderVersion underlyingVersion) {
			assert underlyingVersion != null;
			this.underlyingVersion = underlyingVersion;
			this.name = "PARTITIONED PROVIDER [" + AggregateProviderPartition.this.partitionId + "]: " +
					this.underlyingVersion.toString();
		}

		@Override
		public ISquashableAggregateProviderVersion getUnderlying() {
			return this.underlyingVersion;
		}

		@Override
		public int getPartitionId() {
			return AggregateProviderPartition.this.partitionId;
		}

		@Override
		public IMixedWorkloadPool getThreadPool() {
			return AggregateProviderPartition.this.threadPool;
		}

		@Override
		public String toString() {
			return this.name;
		}

		@Override
		public void squash(ISquashableAggregateProviderPartitionVersion versionBefore, Set<ISquashableAggregateProviderPartitionVersion> forcefullyDiscardedVersions) {
			ISquashableAggregateProviderVersion after = this.underlyingVersion;
			ISquashableAggregateProviderVersion before = versionBefore == null ? null : versionBefore.getUnderlying();
			// If there is no previous version, or both share a base, the underlying squash is
			// given the previous version directly. If the bases differ, everything after the
			// previous version is squashed, then this version is squashed with no predecessor.
			if (before != null && before.getBase() != after.getBase()) {
				// The two versions don't share the same base: squash forward directly
				versionBefore.squashAllAfter();
				after.squash(null, null);
			} else {
				this.underlyingVersion.squash(before, null);
			}
		}

		@Override
		public void squashAllAfter() {
			this.underlyingVersion.squashAllAfter();
		}

		@Override
		public void setUnderlying(ISquashableAggregateProviderVersion underlying) {
			this.underlyingVersion = underlying;
		}

		@Override
		public IEpoch getEpoch() {
			return this.underlyingVersion.getEpoch();
		}

		@Override
		public void markAsDiscarded() {
			// Only underlying versions implementing IDiscardableVersion are marked; any other
			// version is left untouched.
			if (this.underlyingVersion instanceof IDiscardableVersion) {
				((IDiscardableVersion)this.underlyingVersion).markAsDiscarded();
			}
		}

	}
	
}
