package com.selsaren.pool;

import com.ixdaro.store.structure.impl.IDatastoreNumaNodeSelector;

/**
 * Interface for a thread pool provider.
 */
public interface IPartitionThreadPoolProvider {
	/**
	 * Gets the {@link IMixedWorkloadPool} to use for the given partition.
	 * @param partitionId the partition id
	 * @return The {@link IMixedWorkloadPool}
	 */
	IMixedWorkloadPool getMixedWorkloadPool(int partitionId);

	/**
	 * @return the NUMA node selector for this thread pool.
	 */
	IDatastoreNumaNodeSelector getNumaSelector();

}
