package com.ixdaro.activepivot.core.api.partitioning;

import com.selsaren.store.part.IPartitioning;

/**
 * An immutable view of the partitioning used at a given moment by a provider, a store or a query
 * plan node: the partitioning algorithm and the greatest partition id it can produce.
 */
public interface IPartitioningSnapshot {

	/**
	 * @return the partitioning algorithm, or {@code null} when nothing is partitioned
	 */
	IPartitioning getAlgorithm();

	/**
	 * @return the greatest partition id of this snapshot ({@code 0} when not partitioned)
	 */
	int getMaxPartitionId();

}
