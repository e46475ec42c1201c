/*
 * Versions of a partitioned aggregate provider: each version holds one partition version per slot
 * of the base's partition array, plus a partitioning snapshot taken when it is built. Cardinality,
 * discarding, squashing and memory statistics each walk that array by index and skip null slots,
 * which mark slots with no base partition. Squashing pairs each partition with the one at the same
 * index in the earlier version, then updates the version itself.
 */
package com.selsaren.pivot.cube.provider.partition.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.impl.IntegerStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderPartitionVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Version of a partitioned aggregate provider.
 * 
 */
public abstract class APartitionedAggregateProviderVersion<V extends APartitionedAggregateProviderVersion<V, B>, B extends APartitionedAggregateProviderBase>
		extends AGlobalAggregateProviderVersion<V, B> {

	/** Underlying partitions */
	protected final ISquashableAggregateProviderPartitionVersion[] partitions;

	/** Partitioning snapshot taken when this version was created */
	protected final IPartitioningSnapshot partitioningSnapshot;

	/**
	 * Constructor.
	 * 
	 * @param epoch
	 * @param base
	 */
	protected APartitionedAggregateProviderVersion(IEpoch epoch, B base) {
		super(epoch, base);
		// The snapshot is built from the base's partitioning and its maxPartitionId as they stand
		// when this constructor runs, before the partition versions are created.
		this.partitioningSnapshot = PartitioningSnapshot.from(base.getPartitioning(), base.maxPartitionId);
		this.partitions = createPartitions(epoch, base);
	}

	/**
	 * Constructor.
	 * 
	 * @param epoch
	 * @param base
	 * @param hierarchies
	 * @param partitions
	 */
	protected APartitionedAggregateProviderVersion(
			IEpoch epoch,
			B base,
			List<? extends IHierarchyVersion> hierarchies,
			ISquashableAggregateProviderPartitionVersion[] partitions) {
		super(epoch, base, hierarchies);
		// The caller's array is kept as given, so its slots must follow the base's partition
		// indices like those from createPartitions.
		this.partitions = partitions;
		this.partitioningSnapshot = PartitioningSnapshot.from(base.getPartitioning(), base.maxPartitionId);
	}

	/**
	 * Creates a version of each base partition.
	 * 
	 * @param epoch
	 * @param base
	 * @return the array of partition versions
	 */
	protected static AggregateProviderPartition.AggregateProviderPartitionVersion[] createPartitions(IEpoch epoch, APartitionedAggregateProviderBase base) {
		AtomicReferenceArray<AggregateProviderPartition> basePartitions = base.partitions;
		int numBasePartitions = basePartitions.length();
		// The array length equals the base's slot count at this moment, so a version built before
		// the base grows has fewer slots than later versions.
		AggregateProviderPartition.AggregateProviderPartitionVersion[] partitions = new AggregateProviderPartition.AggregateProviderPartitionVersion[numBasePartitions];
		for (int i = 0; i < numBasePartitions; i++) {
			AggregateProviderPartition basePartition = basePartitions.get(i);
			// Empty base slots stay null in the result, which is why every loop below checks for
			// null; a base with slots [p0, null, p2] yields [v0, null, v2].
			if (basePartition != null) {
				partitions[i] = basePartition.createVersion(epoch);
			}
		}
		return partitions;
	}

	@Override
	public IPartitioningSnapshot getPartitioningSnapshot() {
		return this.partitioningSnapshot;
	}

	@Override
	public long getCardinality() {
		long cardinality = 0;
		// Sums the underlying cardinality of the non-null partitions only; an array that is empty
		// or all null gives 0.
		for (ISquashableAggregateProviderPartitionVersion partition : this.partitions) {
			if (partition != null) {
				cardinality += partition.getUnderlying().getCardinality();
			}
		}
		return cardinality;
	}

	@Override
	public void markAsDiscarded() {
		for (int i = 0; i < this.partitions.length; ++i) {
			final ISquashableAggregateProviderPartitionVersion partition = this.partitions[i];
			if (partition != null) {
				partition.markAsDiscarded();
			}
		}
	}

	/**
	 * @return this, cast as a Version. 
	 */
	protected abstract V asVersion();

	@Override
	public void squash(ISquashableAggregateProviderVersion versionBefore,
			Set<ISquashableAggregateProviderVersion> forcefullyDiscardedVersions) {
		final V before = (V) versionBefore;
		for (int i = 0; i < this.partitions.length; ++i) {
			final ISquashableAggregateProviderPartitionVersion partitionAfter = this.partitions[i];
			// The earlier version may have fewer slots, so indices past its length count as having
			// no earlier partition; the null test comes first, so the cast result is not read when
			// versionBefore is null.
			final ISquashableAggregateProviderPartitionVersion partitionBefore = 
					(versionBefore != null && before.partitions.length > i) ? 
							before.partitions[i] : 
								null;

							// When both sides are null the slot is skipped; when only the earlier
							// partition exists it squashes everything after itself, since there is
							// no later partition to squash into.
							if (partitionAfter != null || partitionBefore != null) {
								if (partitionAfter != null) {
									partitionAfter.squash(partitionBefore, null);
								} else {
									partitionBefore.squashAllAfter();
								}
							}
		}
		// Runs once, after all partitions are squashed, with a transition that points to this
		// version through asVersion.
		updateAfterSquash(before, new ATransactionalVersion.Transition<V>(asVersion()));
	}
	
	@Override
	public void squashAllAfter() {
		// Forwards to each non-null partition, in index order.
		for (int i = 0; i < this.partitions.length; ++i) {
			if (this.partitions[i] != null) {
				this.partitions[i].squashAllAfter();
			}
		}
	}
	
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder()
				.withName("PartialProvider")
				.withCreatorClasses(this.getClass())
				.withAttribute("type", this.getType())
				.withAttribute("providerId", ((APartitionedAggregateProviderBase) this.base).getId());
		for (int i = 0; i < this.partitions.length; ++i) {
			ISquashableAggregateProviderPartitionVersion partition = this.partitions[i];
			if (partition != null) {
				IMemoryStatistic partitionStats = partition.getMemoryStatistic();
				// Each child statistic is tagged with its array index as partitionId when it lacks
				// one; an existing tag is only checked against the index when assertions are
				// enabled.
				IStatisticAttribute partitionIdAttr = partitionStats.getAttribute("partitionId");
				if (partitionIdAttr == null) {
					partitionStats.getAttributes().put("partitionId", new IntegerStatisticAttribute(i));
				} else {
					assert partitionIdAttr.asInt() == i;
				}
				builder.withChild(partitionStats);
			}
		}
		return builder.build();
	}
	

}
