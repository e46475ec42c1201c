package com.selsaren.pool.impl;

import com.ixdaro.store.structure.impl.IDatastoreNumaNodeSelector;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.IPartitionThreadPoolFactory;
import com.selsaren.store.part.INumaNodeSelector;

/**
 * Simple {@link IPartitionThreadPoolFactory} that retrieves the thread pool of a partition through a NUMA node
 * selector.
 */
public class StoreThreadPoolFactory implements IPartitionThreadPoolFactory {

	/** NUMA node selector */
	protected final IDatastoreNumaNodeSelector selector;

	/**
	 * Constructor.
	 *
	 * @param selector NUMA node selector
	 */
	public StoreThreadPoolFactory(final IDatastoreNumaNodeSelector selector) {
		this.selector = selector;
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool(final int partitionId) {
		return INumaNodeSelector.getThreadPool(this.selector, partitionId);
	}

	@Override
	public IMixedWorkloadPool create(final int partitionId) {
		// No new pool is built here. The pool assigned by the NUMA selector is returned, so every
		// call for the same partition id goes through the same lookup.
		return getMixedWorkloadPool(partitionId);
	}

	@Override
	public IDatastoreNumaNodeSelector getNumaSelector() {
		return selector;
	}
}
