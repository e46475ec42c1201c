package com.selsaren.pivot.cube.provider.partition.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.bitmap.impl.AMultiVersionIndexedAggregateProvider;
import com.selsaren.pivot.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderBase;
import com.selsaren.pivot.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderVersion;
import com.selsaren.pool.impl.QFSPools;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 *
 * Multiversion implementation of an indexed partitioned {@link IAggregateProvider}.
 * 
 */
public abstract class AMultiVersionPartitionedIndexedAggregateProvider extends AMultiVersionPartitionedAggregateProvider<IndexedPartitionedAggregateProviderBase, IndexedPartitionedAggregateProviderVersion> {

	/** One MB in bytes */
	protected static final int MB = 1024 * 1024;

	/**
	 * Constructor.
	 *
	 * @param base
	 *            The base the multi-version instance is tracking.
	 */
	protected AMultiVersionPartitionedIndexedAggregateProvider(	IndexedPartitionedAggregateProviderBase base) {
		super(base);
	}

	/**
	 * Constructor.
	 *
	 * @param base
	 *            The base the multi-version instance is tracking.
	 * @param initialEpoch
	 *            The initial epoch.
	 */
	protected AMultiVersionPartitionedIndexedAggregateProvider(	final IndexedPartitionedAggregateProviderBase base, final IEpoch initialEpoch) {
		super(base,initialEpoch);
	}

	/**
	 * @param partitionId The targeted partition ID
	 * @return The partition
	 */
	@Override
	protected AMultiVersionIndexedAggregateProvider<?> getPartition(int partitionId) {
		// The cast assumes every underlying partition is an AMultiVersionIndexedAggregateProvider.
		// Any other type fails with a ClassCastException.
		return (AMultiVersionIndexedAggregateProvider<?>) super.getPartition(partitionId);
	}

	/**
	 * Indexed list of available attributes for monitoring.
	 */
	protected static final List<IProperty> availableAttributes = Arrays.asList(
		new Property("Number of Points (cumulated on all partitions)","totalNbOfPoints"),
		new Property("Number of Points (average by partition)","averageNbOfPoints"),
		new Property("Size of Point Index (MB)","totalPointIndexSize"),
		new Property("Size of Aggregate Store (on-heap) (MB)","totalOnHeapAggregateStoreSize"),
		new Property("Size of Aggregate Store (off-heap) (MB)","totalOffHeapAggregateStoreSize")
	);

	/*
	 * @see com.selsaren.pivot.cube.provider.impl.AMultiVersionGlobalAggregateProvider#getAvailableAttributes()
	 */
	@Override
	public List<IProperty> getAvailableAttributes() {
		// The parent list is copied before adding, since a list from Arrays.asList cannot grow.
		// Parent attributes come first.
		final List<IProperty> attrs = new ArrayList<>(super.getAvailableAttributes());
		attrs.addAll(availableAttributes);
		return attrs;
	}

	/**
	 * Indexed list of available operations for monitoring.
	 */
	@Override
	public List<IOperationInfo> getAvailableOperations() {
		// The operation names match the public no-argument String methods getPartitioning and
		// printNumaConfiguration below.
		return Arrays.asList(
				new SimpleCallOperationInfo(
						"printNumaConfiguration",
						"Prints the numa configuration.",
						String.class),
				new SimpleCallOperationInfo(
						"getPartitioning",
						"Print the partitioning of the bitmap",
						String.class)
			);
	}

	/**
	 * Returns the provider's partitioning as a string.
	 */
	public String getPartitioning() {
		return base.getPartitioningDescription();
	}

	/**
	 * Returns the bitmap provider's configuration as a NUMA-formatted string
	 */
	public String printNumaConfiguration() {
		// The NUMA layout is described for the pool count reported by QFSPools.
		return base.getNumaConfiguration(QFSPools.getPoolCount());
	}

	/**
	 * @return the total number of points
	 */
	public long getTotalNbOfPoints() {
		long nb = 0;
		for (int p=0;p<getPartitionCapacity();p++) {
			final AMultiVersionIndexedAggregateProvider<?> partition = getPartition(p);
			// Absent partitions contribute zero points.
			nb += partition == null ? 0 : partition.getNbOfPoints();
		}
		return nb;
	}

	/**
	 * @return the average number of points (over existing partitions)
	 */
	public long getAverageNbOfPoints() {
		long nb = 0;
		int count = 0;
		for (int p=0;p<getPartitionCapacity();p++) {
			final AMultiVersionIndexedAggregateProvider<?> partition = getPartition(p);
			if (partition != null) {
				nb += (long) partition.getNbOfPoints();
				count++;
			}
		}
		// The average counts only allocated partitions, and integer division truncates: 10 points
		// over 3 partitions gives 3. With no partitions, 0 is returned instead of dividing by
		// zero.
		return count > 0 ? nb/count : 0;
	}

	/**
	 * @return the total size in MB of Point Index
	 */
	public long getTotalPointIndexSize() {
		long nb = 0;
		for (int p=0;p<getPartitionCapacity();p++) {
			final AMultiVersionIndexedAggregateProvider<?> partition = getPartition(p);
			nb += partition == null ? 0 : partition.getPointIndex().getTotalMemoryFootprint();
		}
		// Bytes are summed first and divided once, so per-partition remainders are not lost. Three
		// partitions of 512 KB total 1572864 bytes and report 1.
		return nb / MB;
	}

	/**
	 * @return the total size in MB of on-heap Aggregate Stores
	 */
	public long getTotalOnHeapAggregateStoreSize() {
		long nb = 0;
		for (int p=0;p<getPartitionCapacity();p++) {
			final AMultiVersionIndexedAggregateProvider<?> partition = getPartition(p);
			// Only the retained on-heap size is summed here. Off-heap is reported separately.
			nb += partition == null ? 0 : partition.getAggregateStore().getMemoryStatistic().getRetainedOnHeap();
		}
		return nb / MB;
	}

	/**
	 * @return the total size in MB of off-heap Aggregate Stores
	 */
	public long getTotalOffHeapAggregateStoreSize() {
		long nb = 0;
		for (int p=0;p<getPartitionCapacity();p++) {
			final AMultiVersionIndexedAggregateProvider<?> partition = getPartition(p);
			nb += partition == null ? 0 : partition.getAggregateStore().getMemoryStatistic().getRetainedOffHeap();
		}
		return nb / MB;
	}

	@Override
	public Collection<String> getMeasures() {
		return this.getBase().getMeasureNames();
	}

}
