/*
 * Maps a partition id to a NUMA node, reduces that node modulo the shared pool count to a pool id,
 * and looks up that pool's mixed-workload thread pool.
 */
package com.selsaren.store.part;

import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.impl.QFSPools;

public interface INumaNodeSelector {

	public static INumaNodeSelector identity() {
		return partitionId -> partitionId;
	}

	public int getNumaNode(int partitionId);

	public static int getPoolId(INumaNodeSelector numaNodeSelector, int partitionId) {
		// Worked example: node 5 with 4 pools gives pool id 1.
		return numaNodeSelector.getNumaNode(partitionId) % QFSPools.getPoolCount();
	}

	public static IMixedWorkloadPool getThreadPool(INumaNodeSelector numaNodeSelector, int partitionId) {
		return QFSPools.getMixedWorkloadPool(getPoolId(numaNodeSelector, partitionId));
	}

}
