package com.selsaren.multiversion.squash;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.pool.IMixedWorkloadPool;

/**
 * A squashable version of one partition of a partitioned aggregate provider. It wraps the version of
 * the provider of the partition.
 */
public interface ISquashableAggregateProviderPartitionVersion extends
		ISquashableVersion<ISquashableAggregateProviderPartitionVersion>, IDiscardableVersion, IMemoryMonitored {

	/**
	 * The memory of a partition version is the memory of the provider version it wraps.
	 */
	@Override
	default IMemoryStatistic getMemoryStatistic() {
		return getUnderlying().getMemoryStatistic();
	}

	/**
	 * @return the id of the partition
	 */
	int getPartitionId();

	/**
	 * @return the version of the provider of the partition
	 */
	ISquashableAggregateProviderVersion getUnderlying();

	/**
	 * Replaces the version of the provider of the partition.
	 *
	 * @param underlying the new version
	 */
	void setUnderlying(ISquashableAggregateProviderVersion underlying);

	/**
	 * @return the pool that runs the work of the partition
	 */
	IMixedWorkloadPool getThreadPool();

	/**
	 * Squashes into this version all the versions that follow it.
	 */
	void squashAllAfter();

}
